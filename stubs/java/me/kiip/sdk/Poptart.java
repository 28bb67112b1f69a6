// Stand-in for the Kiip rewards SDK (not served by Maven Central): the reward earned by a moment.
package me.kiip.sdk;

public class Poptart {
    private final String momentId;

    Poptart(String momentId) {
        this.momentId = momentId;
    }

    public String getMessage() {
        return "You earned a reward for " + momentId.replace('_', ' ') + "!";
    }
}
