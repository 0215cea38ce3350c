/*
 * Exercises the dictionary handler through GET /any/<id>.dic with query parameters. It checks
 * paging fields, slicing by parent key, text queries, filter expressions evaluated against a JSON
 * context, a schema field as source, a parent key taken from the session, compose dictionaries,
 * caching and refusal answers, and the listing of dictionaries found in a classpath folder. Every
 * test signs on first, because a fresh session is answered with 403. Two tests also check that the
 * user placed in ContextUtils during a request is gone once the request returns.
 */
package ctd.mvc.controller.support;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ctd.mvc.WebAppTest;
import ctd.util.context.ContextUtils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;

public class DictionaryLoaderTest extends WebAppTest {

	/**
	 * vars fill the {name} templates of the URL in order, and the builder URI-encodes them, which
	 * is how the bracket- and quote-heavy filter JSON travels safely in the query.
	 */
	private ResultActions dic(MockHttpSession session, String id, String query, Object... vars) throws Exception {
		return mvc.perform(get("/any/" + id + ".dic" + query, vars).session(session));
	}

	@Test
	public void loadsADictionary() throws Exception {
		// With no parameters, both items come back and start, limit and sliceType are all answered
		// as 0.
		dic(logon(), "dic.gender", "").andExpect(jsonPath("$.total").value(2))
				.andExpect(jsonPath("$.items[1].text").value("Female")).andExpect(jsonPath("$.start").value(0))
				.andExpect(jsonPath("$.limit").value(0)).andExpect(jsonPath("$.sliceType").value(0));
	}

	@Test
	public void slicesQueriesPagesAndFilters() throws Exception {
		MockHttpSession s = logon();
		// parentKey 11 with sliceType 1 answers the parent item itself plus two items under it.
		dic(s, "dic.region", "?parentKey=11&sliceType=1").andExpect(jsonPath("$.parentItem.text").value("Beijing"))
				.andExpect(jsonPath("$.total").value(2));
		// The same region dictionary gives 5 items with sliceType 0 and 2 items with sliceType 1,
		// so the slice type alone changes the count.
		dic(s, "dic.region", "?sliceType=0").andExpect(jsonPath("$.total").value(5));
		dic(s, "dic.region", "?sliceType=1").andExpect(jsonPath("$.total").value(2));
		dic(s, "dic.region", "?query=cheng").andExpect(jsonPath("$.total").value(2));
		// Paging leaves total at the full count of 5, while items holds only 2, beginning at index
		// 1 with key 1101.
		dic(s, "dic.region", "?start=1&limit=2").andExpect(jsonPath("$.total").value(5))
				.andExpect(jsonPath("$.items.length()").value(2)).andExpect(jsonPath("$.items[0].key").value("1101"));
		// The filter compares item.key with k, read from the ctx JSON. With k set to 31, exactly
		// one item, Shanghai, is expected to remain.
		dic(s, "dic.region", "?filter={f}&ctx={c}", "[\"and\",[\"or\",[\"eq\",[\"$\",\"item.key\"],[\"$\",\"k\"]],[\"s\",false]],[\"not\",[\"s\",false]]]",
				"{\"k\":\"31\"}").andExpect(jsonPath("$.total").value(1)).andExpect(jsonPath("$.items[0].text").value("Shanghai"));
		// Naming a schema field as src narrows the gender dictionary to the single item with key
		// 1.
		dic(s, "dic.gender", "?src=schema.patient.sex").andExpect(jsonPath("$.total").value(1))
				.andExpect(jsonPath("$.items[0].key").value("1"));
		// The parent key given here refers to the session user, and the answer is expected to
		// carry that user's id, admin, as parentKey.
		dic(s, "dic.gender", "?parentKey={p}", "%25user.userId").andExpect(jsonPath("$.parentKey").value("admin"));
	}

	@Test
	public void composeDictionaryJoinsItsDictionaries() throws Exception {
		MockHttpSession s = logon();
		// The compose dictionary is expected to join its dictionaries into 4 items at sliceType 1.
		dic(s, "dic.all", "?sliceType=1").andExpect(jsonPath("$.total").value(4));
		// A parent key from one of the joined dictionaries is resolved there, giving its parent
		// item and its first child, 3101.
		dic(s, "dic.all", "?parentKey=31").andExpect(jsonPath("$.parentItem.text").value("Shanghai"))
				.andExpect(jsonPath("$.items[0].key").value("3101"));
	}

	@Test
	public void cacheAndRefusals() throws Exception {
		MockHttpSession s = logon();
		// If-Modified-Since is sent as epoch milliseconds set to now, and it is answered with 304
		// and no body.
		mvc.perform(get("/any/dic.gender.dic").session(s).header("If-Modified-Since", System.currentTimeMillis()))
				.andExpect(status().isNotModified());
		// The user set in the thread context for the request must be cleared once the request
		// returns.
		assertNull(ContextUtils.get("user"));
		// An unknown dictionary answers code 404 with Cache-Control no-cache, so the failure is
		// not cached.
		dic(s, "dic.nope", "").andExpect(jsonPath("$.code").value(404))
				.andExpect(header().string("Cache-Control", containsString("no-cache")));
		dic(new MockHttpSession(), "dic.gender", "").andExpect(jsonPath("$.code").value(403))
				.andExpect(jsonPath("$.msg").value("NotLogon"));
	}

	@Test
	public void listsTheDictionariesOfAClasspathFolder() throws Exception {
		// The folder is kept apart from the test web app, so the listing sees only the four files
		// written below.
		File classes = new File("target/list-webapp/WEB-INF/classes");
		File folder = new File(classes, "lst");
		folder.mkdirs();
		write(new File(folder, "a.dic"), "<dic alias=\"A\" codeRule=\"2\"/>");
		write(new File(folder, "b.dic"), "<dic/>");
		// Of the four files, the listing is expected to hold two, so the locked dictionary and the
		// compose one are left out.
		write(new File(folder, "locked.dic"), "<dic lock=\"true\"/>");
		write(new File(folder, "c.dic"), "<dic class=\"ComposeDictionary\"/>");
		MockHttpSession s = logon();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		// The loader has a null parent, so only this folder's resources are found. The previous
		// loader is restored in finally so that other tests keep the normal classpath.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { classes.toURI().toURL() }, null));
		try {
			// Keys are the folder plus the file name. text is taken from alias when present, or
			// from the file name otherwise, so b.dic lists as text b.
			dic(s, "dictionaries.lst", "").andExpect(jsonPath("$.items.length()").value(2))
					.andExpect(jsonPath("$.items[?(@.key=='lst.a')].text").value("A"))
					.andExpect(jsonPath("$.items[?(@.key=='lst.a')].codeRule").value("2"))
					.andExpect(jsonPath("$.items[?(@.key=='lst.b')].text").value("b"))
					.andExpect(jsonPath("$.items[?(@.key=='lst.b')].type").value("dic"));
			assertNull(ContextUtils.get("user"));
		} finally {
			Thread.currentThread().setContextClassLoader(cl);
		}
	}

	private static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
