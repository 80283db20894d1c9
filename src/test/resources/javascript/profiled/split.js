function decodeAndSplit(message) {
    var metadata = JSON.parse(message).metadata;
    return JSON.stringify([{encoding: metadata.encoding, part: 1}, {encoding: metadata.encoding, part: 2}]);
}
