// Build step: puts what the pages load into the assets folder given: hanzi-writer, and each
// character's stroke data from hanzi-writer-data wrapped in a script, since the pages run from
// file: URLs where XHR stays off (static/js/strokes.js loads them).
const fs = require('fs');
const path = require('path');

const out = path.join(process.argv[2], 'static');
fs.mkdirSync(path.join(out, 'js'), { recursive: true });
fs.mkdirSync(path.join(out, 'data'), { recursive: true });
fs.copyFileSync(require.resolve('hanzi-writer/dist/hanzi-writer.min.js'), path.join(out, 'js', 'hanzi-writer.min.js'));
const data = path.dirname(require.resolve('hanzi-writer-data/package.json'));
fs.copyFileSync(path.join(data, 'ARPHICPL.TXT'), path.join(out, 'data', 'ARPHICPL.TXT'));
for (const file of fs.readdirSync(data)) {
  if (file.endsWith('.json') && file !== 'package.json') {
    const char = file.slice(0, -'.json'.length);
    const strokes = fs.readFileSync(path.join(data, file), 'utf8');
    fs.writeFileSync(path.join(out, 'data', char + '.js'), `hanziStrokes(${JSON.stringify(char)}, ${strokes});\n`);
  }
}
