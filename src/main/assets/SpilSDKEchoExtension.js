/* JavaScript API of the "echo" extension. MainActivity joins these lines without line breaks, so
   only block comments and explicit semicolons are used. echo.call(method, param, callback) posts
   {"method", "param", "callbackId"}; the reply is the request echoed back with "msg", which goes
   to the callback. */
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
exports.call = function (method, param, callback) {
  var id = nextId++;
  if (callback) {
    callbacks[id] = callback;
  }
  extension.postMessage(JSON.stringify({method: method, param: param, callbackId: id}));
};
