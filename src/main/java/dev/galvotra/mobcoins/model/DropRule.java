package dev.galvotra.mobcoins.model;

/** How often a mob drops coins, and how many: between min and max, both included. */
public record DropRule(double chance, int min, int max) {}
