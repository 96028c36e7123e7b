package tennis.core;

import androidx.work.Data;
import androidx.work.ListenableWorker;

public abstract class AnimationDefaults {
    /**
     * Each call builds a new holder from Data.EMPTY.
     */
    public static ListenableWorker.Result.Success createDefaultState() {
        return new ListenableWorker.Result.Success(Data.EMPTY);
    }
}
