package com.sollavo.core.models;

public enum Rating {
    UNLIKE
}
