$package("app.demo");
app.demo.Patient = function(cfg) {
	this.schema = "schema.patient";
};
