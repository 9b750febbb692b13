package com.evdavia.lib.protobuf;

public final class R {
    private R() {
    }
}
