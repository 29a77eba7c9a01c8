package com.sap.dtr.console.commands.options;

import com.sap.dtr.cmdlinefwk.Option;
import com.sap.dtr.cmdlinefwk.support.ListOfValuesOptionSpec;
import com.sap.dtr.console.model.CollisionTypeValues;
import com.sap.dtr.console.model.ECollisionType;

public class CollisionTypeOptionSpec extends ListOfValuesOptionSpec {

  /**
   * Constructs this object.
   * 
   * @param isMandatory
   *          <code>true</code> to indicate whether this option is
   *          mandatory.
   * @param description
   *          The description for this collision type option.
   */
  public CollisionTypeOptionSpec(boolean isMandatory, String description) {

    // The alias is the word "type", not a single letter; the allowed values come from
    // CollisionTypeValues.
    super("colltype", "type", isMandatory, description, new CollisionTypeValues());

  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.sap.dtr.cmdlinefwk.support.ListOfValuesOptionSpec#getOptionValue
   * (com.sap.dtr.cmdlinefwk.Option)
   */
  @Override
  protected Object getOptionValue(Option option) {

    // The names are matched ignoring case and replaced by the enum's string form. Any other value
    // is passed on exactly as typed.
    if (option.getValue().equalsIgnoreCase("PredSucc")) {
      return ECollisionType.PREDSUCC.toString();
    }
    else if (option.getValue().equalsIgnoreCase("Name")) {
      return ECollisionType.NAME.toString();
    }

    return option.getValue();

  }

}
