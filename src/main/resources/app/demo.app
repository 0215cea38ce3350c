<?xml version="1.0" encoding="UTF-8"?>
<application name="Demo">
	<module id="patient" name="Patients" script="app.demo.Patient" />
</application>
