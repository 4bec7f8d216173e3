package androidx.databinding;

/**
 * The mapper DataBindingUtil loads by this name, as the data-binding compiler makes it: it joins
 * the app's own mapper, which in turn adds the library adapters' mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.pelnerio.norlevan.DataBinderMapperImpl());
    }
}
