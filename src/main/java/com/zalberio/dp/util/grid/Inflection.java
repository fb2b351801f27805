package com.zalberio.dp.util.grid;

import java.io.Serializable;

/**
 * One colour stop of a grid colour ramp: a cell value and its colour; the label is not kept.
 */
public class Inflection implements Serializable {

  private double m_value;
  private int m_red;
  private int m_green;
  private int m_blue;

  public Inflection(double value, int red, int green, int blue, String label) {
    m_value = value;
    m_red = red;
    m_green = green;
    m_blue = blue;
  }

  public double getValue() {
    return m_value;
  }

  public int getRed() {
    return m_red;
  }

  public int getGreen() {
    return m_green;
  }

  public int getBlue() {
    return m_blue;
  }
}
