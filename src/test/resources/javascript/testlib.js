// Library function put ahead of every decoding script.
function hexToInt(hex) {
    return parseInt(hex, 16);
}
