/*
 * Holds one queued SUBSCRIBE request as an immutable pair of action type and content.
 */
package com.elvalio.itelmobiledialer.signalling;

/**
 * One queued SUBSCRIBE: type 0 subscribes the content, type 1 unsubscribes it.
 */
final class Subscription {
    final int type;
    final String content;

    Subscription(SubscriptionThread thread, int type, String content) {
        this.type = type;
        this.content = content;
    }
}
