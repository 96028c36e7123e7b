/*
 * Abstract contract that merges a list of inputs into one work Data object, with a shared log tag.
 */
package tennis.core;

import java.util.ArrayList;

import androidx.work.Data;
import androidx.work.Logger;

public abstract class InputMergerBase {
  public static final String TAG = Logger.tagWithPrefix("InputMerger");

  public abstract Data merge(ArrayList inputs);
}
