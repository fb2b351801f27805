package com.zalberio.dp.util.grid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The colour stops of a grid colour ramp, in the order they were appended.
 */
public class InflectionTable implements Serializable {

  private List m_inflections;

  public InflectionTable(int capacity) {
    m_inflections = new ArrayList(capacity);
  }

  public void appendInflection(Inflection inflection) {
    m_inflections.add(inflection);
  }

  public int getNumberOfInflections() {
    return m_inflections.size();
  }

  public Inflection getAt(int index) {
    return (Inflection) m_inflections.get(index);
  }
}
