// SKELETON (to be replaced)
package com.prilevik.tobservice.interfaces;

public interface JsonMessage {
}
