/*
 * Plain holder pairing an X/Y float coordinate with a double distance; setters store values as
 * given, with no validation or computation.
 */
package com.app.vitualtour.model;

public class DistanceModel {
    float X;
    float Y;
    double distance;

    public float getX() {
        return X;
    }

    public void setX(float x) {
        X = x;
    }

    public float getY() {
        return Y;
    }

    public void setY(float y) {
        Y = y;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
