/*
 * Gives decoding scripts the encoding of a message. It returns "unknown" when the argument is not
 * a DataMessage, and "undefined" when the message has no metadata or the metadata's encoding is
 * null.
 */
package com.orange.decoder.js;

import com.orange.iaes.datazone.model.DataMessage;
import com.orange.iaes.datazone.model.metadata.Metadata;

import java.util.Optional;

public class JsDecodingHelper {

    public static String getEncoding(Object wholeDataMessage) {
        if (!(wholeDataMessage instanceof DataMessage)) {
            return "unknown";
        }

        return Optional.ofNullable(((DataMessage) wholeDataMessage).getMetadata())
                .map(Metadata::getEncoding)
                .orElse("undefined");
    }

    private JsDecodingHelper() {}
}
