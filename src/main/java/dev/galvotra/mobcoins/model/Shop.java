package dev.galvotra.mobcoins.model;

import java.util.UUID;

/** A placed shop. */
public record Shop(
        long id,
        UUID worldId,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        String name,
        long createdAt) {}
