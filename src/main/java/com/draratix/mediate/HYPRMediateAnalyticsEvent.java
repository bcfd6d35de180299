/*
 * Gives each analytics event constant the snake_case name used as the last path segment of its
 * post. getEventName is the only way the name is read.
 */
package com.draratix.mediate;

/**
 * The analytics events. Each is posted to "<endpoint>/events/<event name>".
 */
enum HYPRMediateAnalyticsEvent {
    HYPRMediateAnalyticsEventAdDisplayed("ad_displayed"),
    HYPRMediateAnalyticsEventAdFinished("ad_finished"),
    HYPRMediateAnalyticsEventAdStarted("ad_started"),
    HYPRMediateAnalyticsEventAvailabilityRequested("availability_requested"),
    HYPRMediateAnalyticsEventAvailabilityResponseTrue("availability_response_true"),
    HYPRMediateAnalyticsEventError("error"),
    HYPRMediateAnalyticsEventMediateAvailabilityRequested("mediate_availability_requested"),
    HYPRMediateAnalyticsEventMediateAvailabilityResponseTrue("mediate_availability_response_true"),
    HYPRMediateAnalyticsEventRewardDelivered("reward_delivered");

    /**
     * Fixed for each constant. Changing it changes the address its event is posted to, so the
     * receiving server must change with it.
     */
    private final String eventName;

    HYPRMediateAnalyticsEvent(String eventName) {
        this.eventName = eventName;
    }

    String getEventName() {
        return eventName;
    }
}
