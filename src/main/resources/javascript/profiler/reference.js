// Reference of the decoder profiler: every profiled script is scored against this one.
function decode(encoded, message) {
    var bytes = [];
    for (var i = 0; i < encoded.length; i += 2) {
        bytes.push(parseInt(encoded.substr(i, 2), 16));
    }
    var metadata = JSON.parse(message).metadata;
    return JSON.stringify({
        temperature: ((bytes[0] << 8) | bytes[1]) / 10,
        humidity: bytes[2],
        alarm: (bytes[3] & 0x01) === 1,
        encoding: metadata ? metadata.encoding : null
    });
}
