/* Highlighter for chapter pages, injected by BookPage after each load. Its lines are joined with no
   newline and sent as a javascript: URL, so: block comments only, every statement ends with a
   semicolon, and no per-cent sign. Coordinates are CSS px in the viewport; a scroll of 0 means the
   page's current scroll. A highlight is a span.ms-hl around one text node; text comes back through
   systemSelections.setHilightedText. */
var msRange = null;
var msCount = window.msCount || 0;
function msCaret(x, y, scroll) {
    var top = window.pageYOffset, docY = y + (scroll ? scroll : top), r = null, p;
    if (docY < top || docY >= top + window.innerHeight) {
        window.scrollTo(window.pageXOffset, Math.max(0, docY - window.innerHeight / 2));
    }
    if (document.caretRangeFromPoint) {
        r = document.caretRangeFromPoint(x, docY - window.pageYOffset);
    } else if (document.caretPositionFromPoint) {
        p = document.caretPositionFromPoint(x, docY - window.pageYOffset);
        if (p) { r = document.createRange(); r.setStart(p.offsetNode, p.offset); }
    }
    window.scrollTo(window.pageXOffset, top);
    return r;
}
function setSelectionColor(color, background) {
    var s = document.getElementById('ms-selection-style');
    if (!s) {
        s = document.createElement('style');
        s.id = 'ms-selection-style';
        (document.head || document.documentElement).appendChild(s);
    }
    s.textContent = (color == 'initial' && background == 'initial') ? '' : '::selection{color:' + color + ';background:' + background + ';}';
}
function selectRange(sx, sy, sScroll, ex, ey, eScroll, show) {
    var a = msCaret(sx, sy, sScroll), b = msCaret(ex, ey, eScroll), sel;
    msRange = null;
    if (!a || !b) { return; }
    if (a.compareBoundaryPoints(Range.START_TO_START, b) > 0) { var c = a; a = b; b = c; }
    msRange = document.createRange();
    msRange.setStart(a.startContainer, a.startOffset);
    msRange.setEnd(b.startContainer, b.startOffset);
    if (show) {
        sel = window.getSelection();
        sel.removeAllRanges();
        sel.addRange(msRange);
    }
}
function msSplit(r) {
    var sc = r.startContainer, so = r.startOffset, ec = r.endContainer, eo = r.endOffset, n, nr;
    if (ec.nodeType == 3 && eo > 0 && eo < ec.length) { ec.splitText(eo); }
    if (sc.nodeType == 3 && so > 0 && so < sc.length) {
        n = sc.splitText(so);
        if (ec === sc) { ec = n; eo = eo - so; }
        sc = n;
        so = 0;
    }
    nr = document.createRange();
    nr.setStart(sc, so);
    nr.setEnd(ec, eo);
    return nr;
}
function msTexts(r) {
    var list = [], root = r.commonAncestorContainer, w, t;
    if (root.nodeType == 3) { return [root]; }
    w = document.createTreeWalker(root, NodeFilter.SHOW_TEXT, null, false);
    while ((t = w.nextNode())) {
        if (!r.intersectsNode(t) || t.data.trim().length == 0) { continue; }
        if (t === r.startContainer && r.startOffset >= t.length) { continue; }
        if (t === r.endContainer && r.endOffset == 0) { continue; }
        if (t.parentNode.nodeName == 'SCRIPT' || t.parentNode.nodeName == 'STYLE') { continue; }
        list.push(t);
    }
    return list;
}
function msPaint(t, background, color) {
    var p = t.parentNode, s;
    if (p.className == 'ms-hl' && p.childNodes.length > 1) {
        while (p.firstChild) {
            s = p.cloneNode(false);
            s.appendChild(p.firstChild);
            p.parentNode.insertBefore(s, p);
        }
        p.parentNode.removeChild(p);
        p = t.parentNode;
    }
    if (p.className == 'ms-hl') {
        if (background == 'transparent') {
            p.parentNode.replaceChild(t, p);
        } else {
            p.style.backgroundColor = background;
            p.style.color = color;
            p.setAttribute('data-ms', msCount);
        }
    } else if (background != 'transparent') {
        s = document.createElement('span');
        s.className = 'ms-hl';
        s.style.backgroundColor = background;
        s.style.color = color;
        s.setAttribute('data-ms', msCount);
        p.insertBefore(s, t);
        s.appendChild(t);
    }
}
function highlight(background, color) {
    var list, i;
    if (msRange && !msRange.collapsed) {
        msCount = msCount + 1;
        list = msTexts(msSplit(msRange));
        for (i = 0; i < list.length; i++) { msPaint(list[i], background, color); }
    }
    msRange = null;
    window.getSelection().removeAllRanges();
}
function getSelectedTexts() {
    var spans = document.querySelectorAll('span.ms-hl'), text = '', last = null, i, s;
    for (i = 0; i < spans.length; i++) {
        s = spans[i];
        if (last) {
            if (s.getAttribute('data-ms') != last.getAttribute('data-ms')) {
                text += '\n';
            } else if (s.parentNode !== last.parentNode && text.slice(-1).trim() && s.textContent.charAt(0).trim()) {
                text += ' ';
            }
        }
        text += s.textContent;
        last = s;
    }
    if (window.systemSelections) { systemSelections.setHilightedText(text); }
}
function removeAllSelections() {
    msRange = null;
    window.getSelection().removeAllRanges();
}
