package tennis.core;

import java.util.ArrayList;

public abstract class InputMergerBase {
  public static final String TAG = LogTags.forName("InputMerger");

  public abstract WorkData merge(ArrayList inputs);
}
