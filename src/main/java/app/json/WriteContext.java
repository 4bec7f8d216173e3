package app.json;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

/**
 * Stream context used while writing JSON: tracks the nesting type,
 * the current field name and value, and duplicate field names.
 *
 * @see com.fasterxml.jackson.core.JsonGenerator
 */
public class WriteContext extends com.fasterxml.jackson.core.JsonStreamContext
{
    // // // Configuration
	
    /**
     * Parent context for this context; null for root context.
     */
    protected final WriteContext parent;

    /**
     * Helper object used for detecting and handling duplicate
     * field names.
     */
    protected DuplicateDetector duplicateDetector;

    // // // State
    
    protected WriteContext child;

    /**
     * Name of the field of which value is to be written; only
     * used for OBJECT contexts
     */    
    protected String currentName;

    /**
     * Current value of the field to be written; only
     * used for OBJECT contexts
     */
    protected Object currentValue;

    protected boolean nameWritten;

    // // // Instance construction, reuse

    protected WriteContext(int type, WriteContext parent,
                           DuplicateDetector dups)
    {
        _type = type;
        this.parent = parent;
        duplicateDetector = dups;
        // An index of -1 means no value has been written yet, so the first advance() moves it to
        // 0.
        _index = -1;
    }

    /**
     * The root starts with no parent; getParent() returns null for it.
     */
    public static WriteContext createRoot(
            DuplicateDetector dd)
    {
        return new WriteContext(TYPE_ROOT, null, dd);
    }
    
    // // // Accessors and factory methods

    @Override public final WriteContext getParent() { return parent; }
    @Override public final String getCurrentName() { return currentName; }
    @Override public Object getCurrentValue() { return currentValue; }
    @Override public void setCurrentValue(Object v) { currentValue = v; }

    public DuplicateDetector getDuplicateDetector() {
        return duplicateDetector;
    }
    
    /**
     * A single child context is cached and reused, so each level holds at most one live child, and
     * a second start at the same level resets the earlier one.
     */
    public WriteContext startObject()
    {
        WriteContext ctxt = child;
        if (ctxt == null) {
            child = ctxt = new WriteContext(TYPE_OBJECT, this,
                    (duplicateDetector == null) ? null : duplicateDetector.createChild());
            return ctxt;
        }
        // A reused child keeps the detector it was given on creation; reset() only clears its
        // contents.
        return ctxt.reset(TYPE_OBJECT);
    }

    public WriteContext startArray()
    {
        WriteContext ctxt = child;
        if (ctxt == null) {
            child = ctxt = new WriteContext(TYPE_ARRAY, this,
                    (duplicateDetector == null) ? null : duplicateDetector.createChild());
            return ctxt;
        }
        return ctxt.reset(TYPE_ARRAY);
    }

    // // // Shared API

    public WriteContext exit()
    {
        // Clearing the value on exit keeps the context from holding the object after its scope
        // ends.
        currentValue = null;
        return parent;
    }

    // // // Internal methods

    protected WriteContext reset(int type)
    {
        _type = type;
        _index = -1;
        currentName = null;
        nameWritten = false;
        currentValue = null;
        // The detector is cleared so names from an earlier object at this level are not reported
        // as duplicates.
        if (duplicateDetector != null) {
            duplicateDetector.reset();
        }
        return this;
    }

    /**
     * Object contexts append {"name"}, or {?} before any name is set; root contexts append "/".
     */
    protected void appendPath(StringBuilder sb)
    {
        if (_type == TYPE_OBJECT) {
            sb.append('{');
            if (currentName != null) {
                sb.append('"');
                sb.append(currentName);
                sb.append('"');
            } else {
                sb.append('?');
            }
            sb.append('}');
        } else if (_type == TYPE_ARRAY) {
            sb.append('[');
            sb.append(getCurrentIndex());
            sb.append(']');
        } else {
            sb.append("/");
        }
    }

    /*
    /**********************************************************
    /* Extended API
    /**********************************************************
     */

    public WriteContext setDuplicateDetector(DuplicateDetector dd) {
        // This replaces only this context's detector; an already cached child keeps the one it was
        // created with.
        duplicateDetector = dd;
        return this;
    }

    /**
     * Returns 0 for the first name, 1 for later names, and 4 outside an object or when a name is
     * already pending. currentName is set before the duplicate check, so on failure it holds the
     * rejected name.
     */
    public int setFieldName(String name)
    {
        if (_type == TYPE_OBJECT && !nameWritten) {
            nameWritten = true;
            currentName = name;
            if (duplicateDetector != null) {
                checkDuplicateName(duplicateDetector, name);
            }
            return (_index < 0) ? 0 : 1; // 0 -> first, 1 -> other
        }
        return 4; // blocked
    }
    
    /**
     * Object contexts return 5 when no name is pending and 2 otherwise, which consumes the name.
     * Array contexts return 0 and then 1; for three elements the results are 0, 1, 1. Root
     * contexts return 0 and then 3.
     */
    public int advance()
    {
        if (_type == TYPE_OBJECT) { // sub-object, need either name prefix, or end-marker, next:
            if (!nameWritten) {
                return 5; // missing field name
            }
            nameWritten = false;
            _index++;
            return 2; // field value next
        }
        if (_type == TYPE_ARRAY) {
            // have "COMMA, VALUE" before array elements (except first)
            return (_index++ >= 0) ? 1 : 0;
        }
        // root-level levels are easier
        ++_index;
        return (_index == 0) ? 0 : 3; // FIRST, SEPARATOR
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(64);
        appendPath(sb);
        return sb.toString();
    }

    /**
     * The checked JsonGenerationException escapes through sneakyThrow, so setFieldName needs no
     * throws clause. The generator is attached only when the detector's source is one.
     */
    @SuppressWarnings("resource")
	private final void checkDuplicateName(DuplicateDetector dups, String name)
    {
        try {
            if (!dups.contains(name)) return;
            Object src = dups.getSource();
            throw new JsonGenerationException("Duplicate field '"+name+"'",
                    (src instanceof JsonGenerator) ? ((JsonGenerator) src) : null);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        // The cast is erased at runtime, so the throwable propagates unchanged. The return type
        // lets callers write "throw sneakyThrow(t)".
        throw (T) t;
    }
}
