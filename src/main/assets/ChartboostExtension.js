/* JavaScript API of the "wrapperChartboost" extension. wrapperChartboost.call(method, param, callback)
   posts {"method", "param", "callbackId"} and hands the echoed reply's "msg" to the callback. The
   native side reports SDK events with wrapperChartboost.triggerCallback({method, location, reward}),
   which goes to the listener set with wrapperChartboost.setListener. */
var callbacks = {};
var nextId = 1;
var listener = null;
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
  extension.postMessage(JSON.stringify({method: method, param: param || "", callbackId: id}));
};
exports.setListener = function (callback) {
  listener = callback;
};
exports.triggerCallback = function (data) {
  if (listener) {
    listener(data);
  }
};
