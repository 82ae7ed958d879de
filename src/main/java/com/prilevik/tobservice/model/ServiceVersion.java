// SKELETON (to be replaced)
package com.prilevik.tobservice.model;

import com.prilevik.tobservice.interfaces.JsonMessage;

public class ServiceVersion implements JsonMessage {
}
