package com.orange.iaes.datazone.model.metadata;

import lombok.Data;

/**
 * Metadata of a data message.
 */
@Data
public class Metadata {

    /**
     * The encoding of the message's value, which names the decoder to use.
     */
    private String encoding;
}
