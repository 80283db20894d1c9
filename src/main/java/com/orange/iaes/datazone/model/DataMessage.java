package com.orange.iaes.datazone.model;

/**
 * Has no state. JsonUtils.MAPPER writes it as {} since empty beans are allowed.
 */
public class DataMessage {

}
