/* OAuth JS SDK: puts the login button of {{serverpath}} into each element marked data-oauthjssdk. */
document.addEventListener('DOMContentLoaded', function () {
	var nodes = document.querySelectorAll('[data-oauthjssdk]');
	for (var i = 0; i < nodes.length; i++) {
		var frame = document.createElement('iframe');
		frame.src = '{{serverpath}}/oauthjssdk/plugin/auth';
		nodes[i].appendChild(frame);
	}
});
