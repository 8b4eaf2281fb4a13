/* JavaScript API of the "wrapperAdjust" extension. wrapperAdjust.init(appToken, callback) and
   wrapperAdjust.track({event, callback, partner, revenue}, callback) post {"method", "param",
   "callbackId"} and hand the echoed reply's "msg" to the callback. */
var callbacks = {};
var nextId = 1;
extension.setMessageListener(function (text) {
  var reply = JSON.parse(text);
  var callback = callbacks[reply.callbackId];
  if (callback) {
    delete callbacks[reply.callbackId];
    callback(reply.msg);
  }
});
function send(method, param, callback) {
  var id = nextId++;
  if (callback) {
    callbacks[id] = callback;
  }
  extension.postMessage(JSON.stringify({method: method, param: param, callbackId: id}));
}
exports.init = function (appToken, callback) {
  send("init", appToken, callback);
};
exports.track = function (params, callback) {
  send("track", JSON.stringify(params), callback);
};
