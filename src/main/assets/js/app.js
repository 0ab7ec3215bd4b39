/*
 * Page script of the reading WebViews. The include files (ePubJSInclude.html, ePub2JSInclude.html)
 * load it into every EPUB page; the ePub2 one also sets app.epub2.
 *
 * Page -> app: a hidden frame navigates to hmhetb://<command>/<url-encoded JSON>, which
 * WebPageCallbackClient hands to the JsCommandsExecutor of that command.
 * App -> page: Java calls the app.* functions below through "javascript:" URLs with string
 * arguments, so none of them returns a value (a returned string would replace the page).
 *
 * Positions are character offsets into the text of document.body, which the spans added here
 * do not change:
 *   cfi       "chars(START,END)"
 *   bookmark  "hmh$START$END$highlight_TIME" or "hmh$START$END$note_TIME" (TIME in epoch ms)
 * EPUB3 stores the bookmark as a highlight's location and "x;y;bookmark" for a note; EPUB2
 * stores the cfi and names annotations by "cfi##TIME" or TIME alone.
 *
 * Marks in the book's markup: footnote links are <a epub:type="noteref"> or links into a
 * footnote file (src = the part after '#'); glossary links are <a epub:type="glossref"> or links
 * into a glossary file (content = the link's text); audio hotspots carry data-audio-src (a path
 * from the content root); links to audio files play, links to video files and <video> open the
 * video dialog.
 */
var app = {
    epub2: false,
    highlightColor: '#ffff00',
    hadSelection: false,

    /* Each command gets its own frame, kept a moment so its navigation reaches the WebView client. */
    send: function (command, data) {
        var frame = document.createElement('iframe');
        frame.style.display = 'none';
        frame.src = 'hmhetb://' + command + '/' + encodeURIComponent(JSON.stringify(data || {}));
        document.documentElement.appendChild(frame);
        setTimeout(function () {
            frame.parentNode.removeChild(frame);
        }, 1000);
    },

    /* ---- positions ---- */

    textNodes: function () {
        var walker = document.createTreeWalker(document.body, 4 /* NodeFilter.SHOW_TEXT */, null, false);
        var nodes = [];
        var node;
        while ((node = walker.nextNode())) {
            nodes.push(node);
        }
        return nodes;
    },

    offsetOf: function (container, offset) {
        var range = document.createRange();
        range.setStart(document.body, 0);
        range.setEnd(container, offset);
        return range.toString().length;
    },

    cfi: function (start, end) {
        return 'chars(' + start + ',' + end + ')';
    },

    bookmark: function (kind, start, end, time) {
        return 'hmh$' + start + '$' + end + '$' + kind + '_' + time;
    },

    /* Reads any of the forms above, also "x;y;bookmark" and "location##TIME". */
    parseLocation: function (key) {
        var parts = key.split('##');
        var base = parts[0].substring(parts[0].lastIndexOf(';') + 1);
        var result = {loc: parts[0], time: parts[1] || ''};
        var m = /^chars\((\d+),(\d+)\)$/.exec(base);
        if (m) {
            result.start = parseInt(m[1], 10);
            result.end = parseInt(m[2], 10);
        } else {
            var f = base.split('$');
            if (f.length < 4) {
                return null;
            }
            result.start = parseInt(f[1], 10);
            result.end = parseInt(f[2], 10);
            result.time = result.time || f[3].split('_')[1];
        }
        return result;
    },

    /* ---- marks: spans wrapped around the text of a range ---- */

    mark: function (start, end, className, loc, time, color) {
        var nodes = app.textNodes();
        var spans = [];
        var pos = 0;
        for (var i = 0; i < nodes.length; i++) {
            var node = nodes[i];
            var len = node.data.length;
            var a = Math.max(start, pos);
            var b = Math.min(end, pos + len);
            var tag = node.parentNode.nodeName.toLowerCase();
            if (a < b && tag !== 'script' && tag !== 'style' && /\S/.test(node.data.substring(a - pos, b - pos))) {
                if (b - pos < len) {
                    node.splitText(b - pos);
                }
                if (a - pos > 0) {
                    node = node.splitText(a - pos);
                }
                var span = document.createElement('span');
                span.className = className;
                span.setAttribute('data-loc', loc);
                span.setAttribute('data-time', time);
                if (color) {
                    span.style.backgroundColor = color;
                }
                node.parentNode.insertBefore(span, node);
                span.appendChild(node);
                spans.push(span);
            }
            pos += len;
        }
        return spans;
    },

    /* A key names a mark by its location, its time, "location##time" or "x;y;location". */
    find: function (className, key) {
        var all = document.querySelectorAll('span.' + className);
        var found = [];
        for (var i = 0; i < all.length; i++) {
            var loc = all[i].getAttribute('data-loc');
            var time = all[i].getAttribute('data-time');
            if (key === time || key === loc + '##' + time || key.substring(key.lastIndexOf(';') + 1) === loc) {
                found.push(all[i]);
            }
        }
        return found;
    },

    unmark: function (spans) {
        for (var i = 0; i < spans.length; i++) {
            var span = spans[i];
            var parent = span.parentNode;
            while (span.firstChild) {
                parent.insertBefore(span.firstChild, span);
            }
            parent.removeChild(span);
            parent.normalize();
        }
    },

    /* Page coordinates of a rect (scroll included), in whole CSS pixels. */
    coords: function (rect) {
        var x = window.pageXOffset || 0;
        var y = window.pageYOffset || 0;
        return {
            left: Math.round(rect.left + x),
            top: Math.round(rect.top + y),
            width: Math.round(rect.right - rect.left),
            height: Math.round(rect.bottom - rect.top)
        };
    },

    coordsOf: function (elements) {
        var box = null;
        for (var i = 0; i < elements.length; i++) {
            var r = elements[i].getBoundingClientRect();
            if (box === null) {
                box = {left: r.left, top: r.top, right: r.right, bottom: r.bottom};
            } else {
                box.left = Math.min(box.left, r.left);
                box.top = Math.min(box.top, r.top);
                box.right = Math.max(box.right, r.right);
                box.bottom = Math.max(box.bottom, r.bottom);
            }
        }
        return app.coords(box || {left: 0, top: 0, right: 0, bottom: 0});
    },

    /* The current selection as offsets, or null when nothing is selected. */
    selection: function () {
        var selection = window.getSelection();
        if (!selection || selection.rangeCount === 0 || selection.isCollapsed) {
            return null;
        }
        var range = selection.getRangeAt(0);
        return {
            range: range,
            text: range.toString(),
            start: app.offsetOf(range.startContainer, range.startOffset),
            end: app.offsetOf(range.endContainer, range.endOffset)
        };
    },

    /* ---- called from Java ---- */

    setHighlightColor: function (color) {
        app.highlightColor = '#' + color;
    },

    /*
     * Without an argument: highlights the selection and sends saveHighlight. With one: gives the
     * named highlight the current colour, drawing it first when the page lacks it.
     */
    saveHighlight: function (key) {
        if (key) {
            var spans = app.find('hmh-highlight', key);
            if (spans.length === 0) {
                var p = app.parseLocation(key);
                if (p) {
                    app.mark(p.start, p.end, 'hmh-highlight', p.loc, p.time, app.highlightColor);
                }
            }
            for (var i = 0; i < spans.length; i++) {
                spans[i].style.backgroundColor = app.highlightColor;
            }
            return;
        }
        var s = app.selection();
        if (s === null) {
            return;
        }
        var time = new Date().getTime();
        var bookmark = app.bookmark('highlight', s.start, s.end, time);
        var cfi = app.cfi(s.start, s.end);
        window.getSelection().removeAllRanges();
        var marks = app.mark(s.start, s.end, 'hmh-highlight', app.epub2 ? cfi : bookmark, time, app.highlightColor);
        app.send('saveHighlight', {bookmark: bookmark, text: s.text, coords: app.coordsOf(marks), cfi_data: cfi});
    },

    removeHighlight: function (key) {
        app.unmark(app.find('hmh-highlight', key));
    },

    /* Without an argument: marks the selection as a note and sends saveNote. With one: draws it. */
    setNote: function (key) {
        if (key) {
            var p = app.parseLocation(key);
            if (p && app.find('hmh-note', key).length === 0) {
                app.mark(p.start, p.end, 'hmh-note', p.loc, p.time, null);
            }
            return;
        }
        var s = app.selection();
        if (s === null) {
            return;
        }
        var time = new Date().getTime();
        var note = app.bookmark('note', s.start, s.end, time);
        var cfi = app.cfi(s.start, s.end);
        window.getSelection().removeAllRanges();
        var rect = app.coordsOf(app.mark(s.start, s.end, 'hmh-note', app.epub2 ? cfi : note, time, null));
        app.send('saveNote', {note: note, left: rect.left, top: rect.top, coords: rect, cfi_note: cfi});
    },

    /* Java always passes "true" as the second argument. */
    unsetNote: function (key) {
        app.unmark(app.find('hmh-note', key));
    },

    /* The selection by rects ("l t r b~" in page coordinates) on WebViews without script selection. */
    selectRects: function (rects) {
        var list = rects.split('~');
        var first = list[0].split(' ');
        var last = list[list.length - 2].split(' ');
        var start = document.caretRangeFromPoint(first[0] - window.pageXOffset, first[1] - window.pageYOffset);
        var end = document.caretRangeFromPoint(last[2] - window.pageXOffset, last[3] - window.pageYOffset);
        var range = document.createRange();
        range.setStart(start.startContainer, start.startOffset);
        range.setEnd(end.startContainer, end.startOffset);
        window.getSelection().removeAllRanges();
        window.getSelection().addRange(range);
    },

    saveHighlightAtPosition: function (rects) {
        app.selectRects(rects);
        app.saveHighlight();
    },

    setNoteAtPosition: function (rects) {
        app.selectRects(rects);
        app.setNote();
    },

    removeCurrentSelection: function () {
        window.getSelection().removeAllRanges();
    },

    /* "||location##time##color##isNote..." from Epub2SelectionMethods; then annotationsPlotted. */
    plotAllAnnotations: function (data) {
        var entries = data.split('||');
        for (var i = 0; i < entries.length; i++) {
            var f = entries[i].split('##');
            var p = f.length === 4 ? app.parseLocation(f[0]) : null;
            if (p && f[3] === 'true') {
                app.mark(p.start, p.end, 'hmh-note', f[0], f[1], null);
            } else if (p) {
                app.mark(p.start, p.end, 'hmh-highlight', f[0], f[1], '#' + f[2]);
            }
        }
        app.send('annotationsPlotted', {});
    },

    /* "time#time#" of the notes; answers with the tops in the same order, "#"-separated. */
    getAnnotationTopValue: function (times) {
        var list = times.split('#');
        var tops = [];
        for (var i = 0; i < list.length; i++) {
            if (list[i] !== '') {
                var spans = app.find('hmh-note', list[i]);
                tops.push(spans.length > 0 ? app.coordsOf(spans).top : 0);
            }
        }
        app.send('annotationTopValueCalculated', {top: tops.join('#')});
    },

    /* cssApplied once the EPUB2 page script has set the left margin Java computed. */
    checkCssApplied: function (leftMargin) {
        var container = document.getElementById('mainContainerElement');
        if (container === null || container.style.marginLeft === leftMargin + 'px') {
            app.send('cssApplied', {});
        } else {
            setTimeout(function () {
                app.checkCssApplied(leftMargin);
            }, 100);
        }
    },

    stopAllMedia: function () {
        var media = document.querySelectorAll('audio, video');
        for (var i = 0; i < media.length; i++) {
            media[i].pause();
        }
    },

    /* Marks the first occurrence of a searched text, dropping the previous mark. */
    highlightResult: function (text) {
        app.unmark(document.querySelectorAll('span.hmh-search'));
        var index = document.body.textContent.toLowerCase().indexOf(text.toLowerCase());
        if (text !== '' && index >= 0) {
            app.mark(index, index + text.length, 'hmh-search', '', '', '#ffd54f');
        }
    },

    getSelectionCoords: function () {
        var s = app.selection();
        app.hadSelection = s !== null;
        app.send('selectionCoords', s === null ? {} : app.coords(s.range.getBoundingClientRect()));
    },

    createHighlightUsingCFI: function (cfi, color) {
        app.setHighlightColor(color);
        app.saveHighlight(cfi);
    },

    updateCFIHighlightColor: function (cfi, color) {
        app.setHighlightColor(color);
        app.saveHighlight(cfi);
    },

    removeCfiHighlight: function (cfi) {
        app.removeHighlight(cfi);
    },

    /*
     * EPUB2 indexing: the JSON array of the column pages of this chapter, each with name,
     * characterOffset, cfi, the ids (bookmarks) of the elements that start on it and its text
     * (what Epub2SearchEngine searches).
     */
    getData: function (columnWidth) {
        var container = document.getElementById('mainContainerElement') || document.body;
        var left = container.getBoundingClientRect().left;
        var count = Math.max(1, Math.ceil(container.scrollWidth / columnWidth));
        var pageOf = function (element) {
            var page = Math.floor((element.getBoundingClientRect().left - left) / columnWidth);
            return Math.min(count - 1, Math.max(0, page));
        };
        var file = location.pathname.substring(location.pathname.lastIndexOf('/') + 1);
        var pages = [];
        var starts = [];
        for (var j = 0; j < count; j++) {
            pages.push({name: file + '_' + (j + 1), characterOffset: '', cfi: '', bookmarks: []});
            starts.push(-1);
        }
        var ids = container.querySelectorAll('[id]');
        for (var i = 0; i < ids.length; i++) {
            pages[pageOf(ids[i])].bookmarks.push(ids[i].id);
        }
        var nodes = app.textNodes();
        var pos = 0;
        for (var k = 0; k < nodes.length; k++) {
            if (container.contains(nodes[k]) && /\S/.test(nodes[k].data)) {
                var page = pageOf(nodes[k].parentNode);
                if (starts[page] < 0) {
                    starts[page] = pos;
                }
            }
            pos += nodes[k].data.length;
        }
        for (j = 0; j < count; j++) {
            if (starts[j] < 0) {
                starts[j] = j > 0 ? starts[j - 1] : 0;
            }
        }
        for (j = 0; j < count; j++) {
            pages[j].characterOffset = String(starts[j]);
            pages[j].cfi = app.cfi(starts[j], j + 1 < count ? starts[j + 1] : pos);
            pages[j].text = document.body.textContent.substring(starts[j], j + 1 < count ? starts[j + 1] : pos);
        }
        return JSON.stringify(pages);
    },

    /* Shrinks images that do not fit a column, keeping their proportions. */
    adjustImageScattering: function (screenWidth, screenHeight, pageMargin) {
        var maxWidth = screenWidth - 2 * pageMargin;
        var maxHeight = screenHeight - 2 * pageMargin;
        var images = document.getElementsByTagName('img');
        for (var i = 0; i < images.length; i++) {
            var img = images[i];
            var width = parseFloat(img.getAttribute('originalWidth')) || img.width;
            var height = parseFloat(img.getAttribute('originalHeight')) || img.height;
            var scale = Math.min(1, maxWidth / width, maxHeight / height);
            if (width > 0 && height > 0 && scale < 1) {
                img.style.width = Math.floor(width * scale) + 'px';
                img.style.height = Math.floor(height * scale) + 'px';
            }
        }
    },

    /* The EPUB2 page's zero-size "inputFrame" needs nothing: commands use frames of their own. */
    injectIntoIframe: function () {
    },

    /* ---- page events ---- */

    /* The command a tap on an element sends, as [command, data], or null. */
    commandFor: function (element) {
        var name = element.nodeName.toLowerCase();
        var cls = ' ' + element.className + ' ';
        if (name === 'span' && cls.indexOf(' hmh-highlight ') >= 0) {
            return ['clickOnHighlight', {highlight: element.getAttribute('data-loc'),
                coords: app.coordsOf(app.find('hmh-highlight', element.getAttribute('data-loc')))}];
        }
        if (name === 'span' && cls.indexOf(' hmh-note ') >= 0) {
            return ['noteAction', {note: element.getAttribute('data-loc'), coords: app.coordsOf([element])}];
        }
        if (name === 'video') {
            var source = element.querySelector('source');
            return ['openVideo', {src: element.currentSrc || element.src || (source ? source.src : '')}];
        }
        if (element.getAttribute('data-audio-src')) {
            return ['playAudioHotSpot', {src: element.getAttribute('data-audio-src')}];
        }
        var href = name === 'a' ? element.getAttribute('href') : null;
        if (href === null || href === '') {
            return null;
        }
        var type = element.getAttribute('epub:type') || '';
        var path = href.split('#')[0].toLowerCase();
        if (type.indexOf('noteref') >= 0 || path.indexOf('footnote') >= 0) {
            return ['footnoteLink', {src: href.substring(href.indexOf('#') + 1), coords: app.coordsOf([element])}];
        }
        if (type.indexOf('glossref') >= 0 || path.indexOf('glossary') >= 0) {
            return ['glossaryLink', {content: element.textContent.replace(/^\s+|\s+$/g, ''), coords: app.coordsOf([element])}];
        }
        if (/\.(mp3|m4a|aac|ogg|oga|wav)$/.test(path)) {
            return ['playEmbeddedHTMLAudioLink', {src: href}];
        }
        if (/\.(mp4|m4v|webm|3gp|mov)$/.test(path)) {
            return ['openVideo', {src: element.href}];
        }
        if (/^[a-z][a-z0-9+.\-]*:/i.test(href)) {
            return null; // other schemes: the WebView navigates, WebPageCallbackClient follows it
        }
        return ['clickAnchorLink', {oldLink: href.charAt(0) === '/' ? href : element.href}];
    },

    onClick: function (event) {
        for (var element = event.target; element && element.nodeType === 1; element = element.parentNode) {
            var command = app.commandFor(element);
            if (command !== null) {
                event.preventDefault();
                app.send(command[0], command[1]);
                return;
            }
            if (element.nodeName.toLowerCase() === 'a' && element.getAttribute('href')) {
                return;
            }
        }
        // EPUB2 pages toggle the bars natively (ControlsController), EPUB3 pages on this command.
        if (!app.epub2 && app.selection() === null) {
            app.send('tapOnScreen', {});
        }
    },

    onSelectionChange: function () {
        if (app.selection() !== null || app.hadSelection) {
            app.getSelectionCoords();
        }
    }
};

document.addEventListener('click', app.onClick, false);
document.addEventListener('selectionchange', app.onSelectionChange, false);
window.addEventListener('load', function () {
    app.send('finishInit', {});
}, false);
