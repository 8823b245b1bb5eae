/*
 * Pairs a TrainerId with a free-text description. The title and the enabled flag always come from
 * that enum constant, so trainerId must not be null.
 */
package com.syvador.velograph_ii;

public class TrainerItem {
    private TrainerId trainerId;
    private String description;

    public TrainerItem(TrainerId trainerId, String description) {
        this.trainerId = trainerId;
        this.description = description;
    }

    public TrainerId getTrainerId() {
        return trainerId;
    }

    public String getTitle() {
        return trainerId.getTitle();
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return trainerId.isEnabled();
    }
}
