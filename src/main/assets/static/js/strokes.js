// hanzi-writer's charDataLoader for the pages: loads a character's stroke data by script tag
// (../data/<char>.js, made at build time), since XHR is off for file: URLs.
var strokeWaiters = {};

function hanziStrokes(char, data) {
  (strokeWaiters[char] || []).forEach(function (onLoad) { onLoad(data); });
  delete strokeWaiters[char];
}

function loadStrokes(char, onLoad, onError) {
  (strokeWaiters[char] = strokeWaiters[char] || []).push(onLoad);
  var script = document.createElement('script');
  script.src = '../data/' + char + '.js';
  script.onerror = onError;
  document.head.appendChild(script);
}
