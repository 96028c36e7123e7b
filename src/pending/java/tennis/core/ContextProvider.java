/*
 * Builds a new TaskHolder around a ContextTask on each get call. It pulls a Context, the settings,
 * the task config and the environment from its four sources, in that order. The constructor that
 * was used fixes the mode: 0 for the one taking an AppModule, 1 for the other. Mode is the only
 * thing that differs between the two branches of get, where it becomes the task's last argument.
 */
package tennis.core;

import android.content.Context;

public final class ContextProvider implements Provider2 {
    public final ValueProvider contextSource;
    public final ValueProvider settingsSource;
    public final TaskConfigSource configSource;
    public final ValueProvider environmentSource;
    /**
     * Any value other than 0 takes the default branch of get, so mode 1 is handled there.
     */
    public final int mode;

    public ContextProvider(AppModule module, AppContextSource contextSource, SettingsSource settingsSource, TaskConfigSource configSource, TaskEnvironmentSource environmentSource) {
        this.mode = 0;
        this.contextSource = contextSource;
        this.settingsSource = settingsSource;
        this.configSource = configSource;
        this.environmentSource = environmentSource;
    }

    public ContextProvider(AppContextSource contextSource, SettingsSource settingsSource, TaskConfigSource configSource, TaskEnvironmentSource environmentSource) {
        this.mode = 1;
        this.contextSource = contextSource;
        this.settingsSource = settingsSource;
        this.configSource = configSource;
        this.environmentSource = environmentSource;
    }

    @Override
    public final Object get() {
        switch (mode) {
            case 0: {
                Context context = (Context) contextSource.provide();
                // These casts back to SettingsSource and TaskEnvironmentSource hold because both
                // constructors only ever store those types in the fields.
                AppSettings settings = ((SettingsSource) settingsSource).settings();
                TaskConfig config = configSource.config();
                TaskEnvironment environment = ((TaskEnvironmentSource) environmentSource).environment();
                return new TaskHolder(new ContextTask(context, settings, config, environment, 0), TaskDefaults.DEFAULT);
            }
            default: {
                Context context = (Context) contextSource.provide();
                AppSettings settings = ((SettingsSource) settingsSource).settings();
                TaskConfig config = configSource.config();
                TaskEnvironment environment = ((TaskEnvironmentSource) environmentSource).environment();
                return new TaskHolder(new ContextTask(context, settings, config, environment, 1), TaskDefaults.DEFAULT);
            }
        }
    }
}
