-- Run by EjoySDK.initLuaLoader: every callback that reaches this state is kept, in order, in
-- ejoysdk_callbacks for the game's scripts to read.
ejoysdk_callbacks = {}

function ejoysdk_callback(cb_type, cbid, msg, chunk)
    ejoysdk_callbacks[#ejoysdk_callbacks + 1] = {cb_type = cb_type, cbid = cbid, msg = msg, chunk = chunk}
end
