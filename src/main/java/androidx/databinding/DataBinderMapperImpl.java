package androidx.databinding;

/**
 * The app-level mapper DataBindingUtil instantiates. It merges the app module's mapper, which
 * brings in its own dependencies through collectDependencies.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.evvador.DataBinderMapperImpl());
  }
}
