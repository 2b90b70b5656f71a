/*
 * Stand-in for the NlsTree tree component (a third-party script that is not in the tree), with only
 * what the admin selector (AdminTreeRenderer's scripts) calls: new NlsTree(name), opt.sort,
 * add(id, parentId, text, url, icon, expanded), setNodeStyle(id, style), removeChilds(id),
 * render(), and the treeOnClick(event, id) / treeOnExpand(id) handlers. Parent id 0 is the top;
 * add's further arguments (an ExtraNodeInfo) are not used.
 */
function ExtraNodeInfo() {
}
function NlsTree(name) {
	this.name = name;
	this.opt = { sort: "no" };
	this.nodes = {};
	this.top = [];
	this.container = null;
}
NlsTree.prototype.add = function (id, parentId, text, url, icon, expanded) {
	var node = { id: id, parent: parentId, text: text, expanded: expanded, style: "", children: [] };
	this.nodes[id] = node;
	var p = this.nodes[parentId];
	(parentId === 0 || !p ? this.top : p.children).push(node);
	this.redraw(p);
};
NlsTree.prototype.setNodeStyle = function (id, style) {
	var n = this.nodes[id];
	if (n) { n.style = style; this.redraw(this.nodes[n.parent]); }
};
NlsTree.prototype.removeChilds = function (id) {
	var n = this.nodes[id];
	if (n) { n.children = []; this.redraw(n); }
};
NlsTree.prototype.render = function () {
	document.write('<div id="' + this.name + '"></div>');
	this.container = document.getElementById(this.name);
	this.redraw(null);
};
NlsTree.prototype.redraw = function (node) {
	if (!this.container || (node && !node.expanded)) return;
	var list = node ? document.getElementById(this.name + "_c_" + node.id) : this.container;
	if (!list) { this.container.innerHTML = ""; this.container.appendChild(this.list(this.top)); return; }
	list.innerHTML = "";
	list.appendChild(this.list(node ? node.children : this.top));
};
NlsTree.prototype.list = function (nodes) {
	var tree = this, ul = document.createElement("ul");
	nodes.forEach(function (n) {
		var li = document.createElement("li"), a = document.createElement("a");
		if (n.children.length > 0) {
			var t = document.createElement("a");
			t.href = "#"; t.textContent = n.expanded ? "[-] " : "[+] ";
			t.onclick = function () {
				n.expanded = !n.expanded;
				if (n.expanded && tree.treeOnExpand) tree.treeOnExpand(n.id);
				tree.redraw(tree.nodes[n.parent]);
				return false;
			};
			li.appendChild(t);
		}
		a.href = "#"; a.textContent = n.text; a.className = n.style;
		a.onclick = function (e) { if (tree.treeOnClick) tree.treeOnClick(e, n.id); return false; };
		li.appendChild(a);
		var c = document.createElement("div");
		c.id = tree.name + "_c_" + n.id;
		if (n.expanded) c.appendChild(tree.list(n.children));
		li.appendChild(c);
		ul.appendChild(li);
	});
	return ul;
};
