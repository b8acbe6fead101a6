package com.obnotra.guru.entities.guru;

/**
 * This class represents one option associated with a parameter.
 * 
 */
public class Option {
  private String value;
  private String label;
  private boolean _default;
  private boolean _selected;

  /**
   * Both flags start false; an option may be the default without being selected, since the two are
   * set independently.
   */
  public Option() {
    this.setDefault(false);
    this.setSelected(false);
  }

  public boolean isDefault() {
    return _default;
  }

  public String getLabel() {
    return label;
  }

  public boolean isSelected() {
    return _selected;
  }

  /**
   * 
   * @return the value of this option.
   */
  public String getValue() {
    return value;
  }

  /**
   * 
   * @param def
   *          boolean indicating whether or not this <code>Option</code> is the
   *          default.
   */
  public void setDefault(boolean def) {
    this._default = def;
  }

  /**
   * 
   * @param label
   *          the text label of this option.
   */
  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * 
   * @param selected
   *          boolean indicating whether or not this <code>Option</code> is
   *          currently selected.
   */
  public void setSelected(boolean selected) {
    this._selected = selected;
  }

  /**
   * 
   * @param value
   *          set this options value.
   */
  public void setValue(String value) {
    this.value = value;
  }

  public String toString() {
    // An option labelled "Yes" with value "Y", default but not selected, prints as Option:
    // Yes/Y/true/false.
    return "Option: " + this.getLabel() + "/" + this.getValue() + "/" + this.isDefault() + "/" + this.isSelected();
  }

}
