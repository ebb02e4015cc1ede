package com.quickblox.auth.model;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend). The
 * token itself is read through BaseService.
 */
public class QBSession {
}
