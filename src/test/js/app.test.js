// Page script tests: pages built as WebPageViewFactory builds them (include before </head>), the
// APP_BUNDLE_RESOURCES_URL files served as the WebView clients serve them, and every hmhetb://
// command checked against the JSON fields its JsCommandsExecutor reads.
const { test } = require('node:test');
const assert = require('node:assert');
const fs = require('fs');
const path = require('path');
const { JSDOM, ResourceLoader, VirtualConsole } = require('jsdom');

const JS = path.join(__dirname, '../../main/assets/js');
const MARK = 'APP_BUNDLE_RESOURCES_URL';
const FIELDS = {
    finishInit: [], tapOnScreen: [], cssApplied: [], annotationsPlotted: [], selectionCoords: [],
    saveHighlight: ['bookmark', 'text', 'cfi_data', 'coords'], clickOnHighlight: ['highlight', 'coords'],
    saveNote: ['note', 'cfi_note', 'left', 'top', 'coords'], noteAction: ['note', 'coords'],
    annotationTopValueCalculated: ['top'], clickAnchorLink: ['oldLink'], openVideo: ['src'],
    footnoteLink: ['src', 'coords'], glossaryLink: ['content', 'coords'],
    playAudioHotSpot: ['src'], playEmbeddedHTMLAudioLink: ['src']
};

class Assets extends ResourceLoader {
    fetch(url) { // as Epub2ReaderCallbackClient: js/<rest>; the build copies jquery.min.js there
        if (url.indexOf(MARK) < 0) return null;
        const rest = url.substring(url.indexOf(MARK) + 1 + MARK.length);
        return Promise.resolve(fs.readFileSync(rest === 'jquery.min.js'
            ? require.resolve('jquery/dist/jquery.min.js') : path.join(JS, rest)));
    }
}

const isRect = (o) => ['left', 'top', 'width', 'height'].every((k) => Number.isInteger(o[k]));

// As WebPageCallbackClient: name up to the first "/", then Extensions.decode and a JSON object.
function parse(url) {
    const body = url.substring('hmhetb://'.length);
    const i = body.indexOf('/');
    const cmd = { name: body.substring(0, i),
        json: JSON.parse(decodeURIComponent(body.substring(i + 1).split('%s').join('%22s').split('+').join('%2b'))) };
    assert.ok(FIELDS[cmd.name], 'no executor for ' + cmd.name);
    for (const f of FIELDS[cmd.name]) { // getString, getInt, parseRectCoordinates
        const v = cmd.json[f];
        assert.ok(f === 'coords' ? isRect(v) : cmd.name === 'saveNote' && (f === 'left' || f === 'top')
            ? Number.isInteger(v) : typeof v === 'string', cmd.name + ' ' + f);
    }
    assert.ok(cmd.name !== 'selectionCoords' || !('left' in cmd.json) || isRect(cmd.json));
    return cmd;
}

async function open(body, epub2, head) {
    const include = fs.readFileSync(path.join(JS, epub2 ? 'ePub2JSInclude.html' : 'ePubJSInclude.html'), 'utf8');
    const cmds = [];
    const errors = [];
    const console = new VirtualConsole();
    console.on('jsdomError', (e) => { if (!/navigation/.test(e.message)) errors.push(e); });
    const dom = new JSDOM('<html><head><title>t</title>' + include + (head || '') + '</head><body>' + body + '</body></html>', {
        url: 'http://localhost:8080/OEBPS/ch1.xhtml', runScripts: 'dangerously', resources: new Assets(),
        virtualConsole: console,
        beforeParse(w) {
            w.Range.prototype.getBoundingClientRect = () => ({ left: 10.4, top: 20, right: 40.4, bottom: 25 });
            new w.MutationObserver((rs) => rs.forEach((r) => r.addedNodes.forEach((n) => {
                if (n.nodeName === 'IFRAME' && n.src.indexOf('hmhetb://') === 0) cmds.push(parse(n.src));
            }))).observe(w.document, { childList: true, subtree: true });
        }
    });
    const w = dom.window;
    await new Promise((resolve) => w.addEventListener('load', resolve));
    await tick();
    const page = { w, d: w.document, app: w.app, cmds, errors,
        last: async () => { await tick(); return cmds[cmds.length - 1]; },
        $: (id) => w.document.getElementById(id),
        select: (n1, o1, n2, o2) => {
            const r = w.document.createRange();
            r.setStart(n1, o1);
            r.setEnd(n2, o2);
            w.getSelection().removeAllRanges();
            w.getSelection().addRange(r);
        },
        close: () => { assert.deepStrictEqual(errors, []); w.close(); } };
    return page;
}

const tick = () => new Promise((resolve) => setTimeout(resolve, 0));
const spans = (p, cls) => Array.prototype.map.call(p.d.querySelectorAll('span.' + cls), (s) => s.textContent).join('|');

test('include loads jQuery and app; finishInit on load; tapOnScreen on text, not with a selection', async () => {
    // The EPUB2 page scripts (Epub2Reader, Epub2WebPageViewFactory) need $(fn) to run before body onload.
    const p = await open('<p id="p">Some text</p>', false, '<script>var order = []; $(function () { order.push("ready"); });' +
        ' window.addEventListener("load", function () { order.push("load"); });</script>');
    assert.deepStrictEqual(Array.from(p.w.order), ['ready', 'load']);
    assert.deepStrictEqual(p.cmds.map((c) => c.name), ['finishInit']);
    p.$('p').click();
    assert.strictEqual((await p.last()).name, 'tapOnScreen');
    p.select(p.$('p').firstChild, 0, p.$('p').firstChild, 4);
    p.$('p').click();
    assert.strictEqual(p.cmds.length, 2);
    p.close();
});

test('highlight: saved from the selection, drawn again from its bookmark, tapped, recoloured, removed', async () => {
    const body = '<p id="p">Alpha <b>beta</b> gamma</p>';
    let p = await open(body);
    p.app.saveHighlight(); // a selection of nothing sends nothing
    assert.strictEqual(p.cmds.length, 1);
    p.select(p.$('p').firstChild, 2, p.d.querySelector('b').firstChild, 2);
    p.app.setHighlightColor('ff0000');
    p.app.saveHighlight();
    const saved = (await p.last()).json;
    assert.strictEqual(saved.text, 'pha be');
    assert.ok(Number(saved.bookmark.split('$')[3].split('_')[1]) > 0); // ExecutorSaveHighlight's timestamp
    assert.strictEqual(spans(p, 'hmh-highlight'), 'pha |be');
    p.close();

    p = await open(body); // EPUB3 reload: SelectionMethods.sendJavaScriptRequestOnLoading
    p.app.setHighlightColor('00ff00');
    p.app.saveHighlight(saved.bookmark);
    assert.strictEqual(spans(p, 'hmh-highlight'), 'pha |be');
    assert.strictEqual(p.d.querySelector('span.hmh-highlight').style.backgroundColor, 'rgb(0, 255, 0)');
    p.d.querySelector('span.hmh-highlight').click();
    assert.strictEqual((await p.last()).json.highlight, saved.bookmark);
    p.app.setHighlightColor('0000ff');
    p.app.saveHighlight(saved.bookmark);
    assert.strictEqual(p.d.querySelectorAll('span.hmh-highlight')[1].style.backgroundColor, 'rgb(0, 0, 255)');
    p.app.removeHighlight(saved.bookmark);
    assert.strictEqual(spans(p, 'hmh-highlight'), '');
    assert.strictEqual(p.$('p').innerHTML, 'Alpha <b>beta</b> gamma');
    p.app.highlightResult('GAMMA');
    p.app.highlightResult('beta');
    assert.strictEqual(spans(p, 'hmh-search'), 'beta');
    p.close();
});

test('note: saveNote from the selection, noteAction on tap, unsetNote with the stored location', async () => {
    const p = await open('<p id="p">One two three</p>');
    p.select(p.$('p').firstChild, 4, p.$('p').firstChild, 7);
    p.app.setNote();
    const saved = (await p.last()).json;
    const location = saved.left + ';' + saved.top + ';' + saved.note; // SelectionMethods.decode
    assert.strictEqual(spans(p, 'hmh-note'), 'two');
    p.d.querySelector('span.hmh-note').click();
    assert.ok(location.indexOf((await p.last()).json.note) >= 0); // ExecutorClickOnNote's match
    p.app.unsetNote(location, 'true');
    assert.strictEqual(spans(p, 'hmh-note'), '');
    p.app.setNote(saved.note); // reload draws it from the hash
    assert.strictEqual(spans(p, 'hmh-note'), 'two');
    p.close();
});

test('EPUB2 chain: plotAllAnnotations, getAnnotationTopValue, checkCssApplied; cfi locations; no tapOnScreen', async () => {
    const p = await open('<div id="mainContainerElement"><p id="p">Alpha beta gamma delta</p></div>', true);
    p.app.plotAllAnnotations('||chars(0,5)##111##00ff00##false||chars(6,10)##222##dummyParameter##true');
    assert.strictEqual((await p.last()).name, 'annotationsPlotted');
    assert.strictEqual(spans(p, 'hmh-highlight') + '/' + spans(p, 'hmh-note'), 'Alpha/beta');
    p.app.getAnnotationTopValue('222#');
    assert.deepStrictEqual((await p.last()).json, { top: '0' });
    p.app.setHighlightColor('0000ff');
    p.app.saveHighlight('chars(0,5)##111'); // Epub2SelectionMethods.changeHighlight
    assert.strictEqual(p.d.querySelector('span.hmh-highlight').style.backgroundColor, 'rgb(0, 0, 255)');
    p.app.removeHighlight('111');
    p.app.unsetNote('222', 'true');
    assert.strictEqual(spans(p, 'hmh-highlight') + spans(p, 'hmh-note'), '');
    p.select(p.$('p').firstChild, 11, p.$('p').firstChild, 16);
    p.app.saveHighlight();
    const saved = (await p.last()).json;
    assert.strictEqual(saved.cfi_data, 'chars(11,16)');
    p.d.querySelector('span.hmh-highlight').click();
    assert.strictEqual((await p.last()).json.highlight, saved.cfi_data);
    p.$('p').click();
    assert.notStrictEqual((await p.last()).name, 'tapOnScreen');
    const count = p.cmds.length;
    p.app.checkCssApplied('-782');
    await new Promise((resolve) => setTimeout(resolve, 150));
    assert.strictEqual(p.cmds.length, count); // margin not set yet
    p.$('mainContainerElement').style['margin-left'] = '-782px';
    await new Promise((resolve) => setTimeout(resolve, 150));
    assert.strictEqual((await p.last()).name, 'cssApplied');
    p.close();
});

test('taps on links and media send the commands their executors take', async () => {
    const p = await open('<a id="in" href="ch2.xhtml#sec">in</a><a id="root" href="/shop/item">r</a>' +
        '<a id="ext" href="http://example.com/">e</a><a id="fn" epub:type="noteref" href="data/footnote/footnote.xml#p1#f1">1</a>' +
        '<a id="gl" href="data/glossary/pageglossary.xhtml#atom"> atom </a><a id="au" href="audio/a.mp3">a</a>' +
        '<a id="vi" href="video/v.mp4">v</a><span id="hs" data-audio-src="audio/h.mp3">h</span><video id="vd" src="video/c.mp4"></video>');
    const sent = async (id) => { p.cmds.length = 0; p.$(id).click(); await tick(); return p.cmds.map((c) => c.name + ' ' + JSON.stringify(c.json)).join(); };
    assert.strictEqual(await sent('in'), 'clickAnchorLink {"oldLink":"http://localhost:8080/OEBPS/ch2.xhtml#sec"}');
    assert.strictEqual(await sent('root'), 'clickAnchorLink {"oldLink":"/shop/item"}');
    assert.strictEqual(await sent('ext'), '');
    assert.match(await sent('fn'), /^footnoteLink \{"src":"p1#f1","coords"/);
    assert.match(await sent('gl'), /^glossaryLink \{"content":"atom","coords"/);
    assert.strictEqual(await sent('au'), 'playEmbeddedHTMLAudioLink {"src":"audio/a.mp3"}');
    assert.strictEqual(await sent('vi'), 'openVideo {"src":"http://localhost:8080/OEBPS/video/v.mp4"}');
    assert.strictEqual(await sent('hs'), 'playAudioHotSpot {"src":"audio/h.mp3"}');
    assert.strictEqual(await sent('vd'), 'openVideo {"src":"http://localhost:8080/OEBPS/video/c.mp4"}');
    p.close();
});

test('selectionCoords follows the selection; EPUB2 indexing getData and adjustImageScattering', async () => {
    const p = await open('<div id="mainContainerElement"><h1 id="t">Title</h1><p id="p5">Text</p>' +
        '<img id="i" originalWidth="1000" originalHeight="500"></div>', true);
    p.select(p.$('p5').firstChild, 0, p.$('p5').firstChild, 2);
    p.d.dispatchEvent(new p.w.Event('selectionchange'));
    assert.deepStrictEqual((await p.last()).json, { left: 10, top: 20, width: 30, height: 5 });
    p.app.removeCurrentSelection();
    p.d.dispatchEvent(new p.w.Event('selectionchange'));
    assert.deepStrictEqual((await p.last()).json, {}); // ExecutorSelectionCoords: null rect
    const pages = JSON.parse(p.app.getData(411)); // as Epub2Reader.loadPseudoHTMLPage reads it
    assert.deepStrictEqual(pages, [{ name: 'ch1.xhtml_1', characterOffset: '0', cfi: 'chars(0,9)', bookmarks: ['t', 'p5', 'i'],
        text: 'TitleText' }]);
    p.app.adjustImageScattering(411, 700, 40);
    assert.strictEqual(p.$('i').style.width + ' ' + p.$('i').style.height, '331px 165px');
    p.close();
});
