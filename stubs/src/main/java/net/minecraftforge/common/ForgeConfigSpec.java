// Stand-in for Forge's ForgeConfigSpec: records each value's path, comment, default and valid range,
// reads values from the config the server binds, and corrects a config against them.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class ForgeConfigSpec {
	private final List<ConfigValue<?>> values;
	private volatile CommentedConfig config;

	private ForgeConfigSpec(List<ConfigValue<?>> values) {
		this.values = values;
	}

	/** Binds the loaded (and corrected) file that the values read. */
	public void setConfig(CommentedConfig config) {
		this.config = config;
	}

	/** Puts the default and comment in place of each missing or invalid value; returns how many it mended. */
	public int correct(CommentedConfig config) {
		int mended = 0;
		for (ConfigValue<?> value : values) {
			// Unlike Forge, an out-of-range IntValue is reset to its default here instead of being
			// clamped, and keys the spec does not define stay in the file.
			if (!value.valid.test(config.get(value.path))) {
				config.set(value.path, value.defaultValue);
				if (value.comment != null) {
					config.setComment(value.path, value.comment);
				}
				mended++;
			}
		}
		return mended;
	}

	public static class Builder {
		private final List<ConfigValue<?>> values = new ArrayList<>();
		private final List<String> currentPath = new ArrayList<>();
		private String comment;

		public Builder comment(String... lines) {
			comment = String.join("\n", lines);
			return this;
		}

		public Builder push(String name) {
			currentPath.add(name);
			return this;
		}

		public Builder pop() {
			currentPath.remove(currentPath.size() - 1);
			return this;
		}

		public BooleanValue define(String key, boolean defaultValue) {
			return add(new BooleanValue(), key, defaultValue, Boolean.class::isInstance);
		}

		public <T> ConfigValue<T> define(String key, T defaultValue) {
			return add(new ConfigValue<>(), key, defaultValue, defaultValue.getClass()::isInstance);
		}

		public IntValue defineInRange(String key, int defaultValue, int min, int max) {
			return add(new IntValue(), key, defaultValue, v -> v instanceof Integer i && i >= min && i <= max);
		}

		public ForgeConfigSpec build() {
			ForgeConfigSpec spec = new ForgeConfigSpec(List.copyOf(values));
			values.forEach(value -> value.spec = spec);
			return spec;
		}

		private <T, V extends ConfigValue<T>> V add(V value, String key, T defaultValue, Predicate<Object> valid) {
			value.path = new ArrayList<>(currentPath);
			value.path.add(key);
			value.defaultValue = defaultValue;
			value.valid = valid;
			value.comment = comment;
			comment = null;
			values.add(value);
			return value;
		}
	}

	public static class ConfigValue<T> {
		List<String> path;
		T defaultValue;
		Predicate<Object> valid;
		String comment;
		ForgeConfigSpec spec;

		public T get() {
			// The bound config is read on every call; Forge caches the value and clears the cache
			// on reload.
			CommentedConfig loaded = spec.config;
			if (loaded == null) {
				throw new IllegalStateException("Config value read before its config was loaded: " + path);
			}
			return loaded.get(path);
		}
	}

	public static class BooleanValue extends ConfigValue<Boolean> {
	}

	public static class IntValue extends ConfigValue<Integer> {
	}
}
