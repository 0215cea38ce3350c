/*
 * Uploads a small JPEG to /uploadPhoto with different folder and name fields, then reads the
 * stored image back from the copied web app to check that it was resized. It also checks the
 * refusals for a session without sign-on or without a role token, and that /any.photo answers
 * either the named image or, when that is missing, a default of the stored size.
 */
package ctd.mvc.controller.support;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ctd.mvc.WebAppTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.jayway.jsonpath.JsonPath;

/** PhotoUpload and PhotoLoader */
public class PhotoUploadTest extends WebAppTest {

	/**
	 * A 40 by 30 RGB image in JPEG form, so any size seen later must come from resizing.
	 */
	private static byte[] jpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/**
	 * Every stored photo, and the default photo, is expected at 134 by 137, whatever the size of
	 * the upload.
	 */
	private static void assertSize(BufferedImage image) {
		assertEquals(134, image.getWidth());
		assertEquals(137, image.getHeight());
	}

	@Test
	public void storesTheResizedPhoto() throws Exception {
		MockHttpSession s = logon();
		// The four field sets are: no fields, dirType imgDirectory with a name, an unknown
		// dirType, and a name that climbs a folder. Each must still answer code 200.
		for (String[] f : new String[][] { {}, { "dirType", "imgDirectory", "fileName", "i.jpg" },
				{ "dirType", "x", "fileName", "x.jpg" }, { "fileName", "../p.png" } }) {
			String res = mvc.perform(upload("/uploadPhoto", "me.jpg", jpeg(), f).session(s))
					.andExpect(jsonPath("$.code").value(200)).andReturn().getResponse().getContentAsString();
			// The answered fileName is relative to the web app folder.
			assertSize(ImageIO.read(new File(WEBAPP, (String) JsonPath.read(res, "$.body.fileName"))));
		}
		// dirType imgDirectory is expected to store in img under the given name.
		assertSize(ImageIO.read(new File(WEBAPP, "img/i.jpg")));
		// ../p.png is cut to p.png, put under photo, and given a .jpg suffix.
		assertSize(ImageIO.read(new File(WEBAPP, "photo/p.png.jpg")));
	}

	@Test
	public void uploadRefusedWithoutSignOn() throws Exception {
		mvc.perform(upload("/uploadPhoto", "me.jpg", jpeg())).andExpect(jsonPath("$.code").value(403))
				.andExpect(jsonPath("$.msg").value("NotLogon"));
		MockHttpSession noToken = new MockHttpSession();
		// The session holds uid and urt as a signed-on one would, but has no role token, which is
		// expected to end in status 500.
		noToken.setAttribute("uid", "admin");
		noToken.setAttribute("urt", 9);
		mvc.perform(upload("/uploadPhoto", "me.jpg", jpeg()).session(noToken)).andExpect(status().is(500));
	}

	@Test
	public void loadsThePhotoOrTheDefault() throws Exception {
		// Writes the image into the copied web app's photo folder, which must already exist in
		// that copy.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(WEBAPP, "photo/t.jpg"));
		byte[] photo = mvc.perform(get("/any.photo").param("img", "photo/t.jpg")).andReturn().getResponse()
				.getContentAsByteArray();
		// Width 40 shows that the stored file is sent as is, without resizing.
		assertEquals(40, ImageIO.read(new ByteArrayInputStream(photo)).getWidth());
		byte[] missing = mvc.perform(get("/any.photo").param("img", "photo/none.jpg")).andReturn().getResponse()
				.getContentAsByteArray();
		// A missing image answers the default photo, which has the resized size.
		assertSize(ImageIO.read(new ByteArrayInputStream(missing)));
	}
}
