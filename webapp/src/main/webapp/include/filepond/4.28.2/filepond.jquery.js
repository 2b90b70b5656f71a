/*
 * Stand-in for FilePond's jQuery adapter: $(input).filepond(options) turns the inputs into
 * FilePond boxes, $(input).filepond('getFiles') gives the first box's files.
 */
jQuery.fn.filepond = function(options) {
	if (options == 'getFiles') return this[0] && this[0].filepond ? this[0].filepond.getFiles() : [];
	return this.each(function() {
		if (!this.filepond) this.filepond = FilePond.create(this, options || {});
	});
};
