var $package = function(name) {
	var o = window;
	name.split(".").forEach(function(p) { o = o[p] = o[p] || {}; });
};
