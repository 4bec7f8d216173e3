// Stand-in for Fast-Android-Networking's com.androidnetworking.common.Priority (no registry serves that
// library): the request priorities the code passes.
package com.androidnetworking.common;

public enum Priority {
    MEDIUM,
    HIGH
}
