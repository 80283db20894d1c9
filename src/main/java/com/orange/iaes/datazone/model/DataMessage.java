package com.orange.iaes.datazone.model;

import com.orange.iaes.datazone.model.metadata.Metadata;

import lombok.Data;

/**
 * Holds the message's metadata. JsonUtils.MAPPER leaves a null metadata out, so an empty message
 * is written as {}.
 */
@Data
public class DataMessage {

    private Metadata metadata;
}
