package AlmeVio;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds text and byte values in a codec and forwards its operations;
 * notifications and progress go to an optional listener.
 */
public class DataHolder implements SqlFunctionMarker {
  /* the codec to rely on */
  private CipherCodec codec = null;
  /* the progress listener to use */
  private SqlComponent listener = null;

  /**
   * Creates an instance with no progress listener.
   */
  public DataHolder() {
    this(null);
  }

  /**
   * Creates an instance with given progress listener.
   */
  public DataHolder(SqlComponent listener) {
    this(listener, null);
  }

  /**
   * Creates an instance with given progress listener and given parent.
   */
  public DataHolder(SqlComponent listener, Object parent) {
    // The listener is stored before the codec is built, so notifications raised during
    // construction can already reach it.
    this.listener = listener;

    try {
      // With no parent given, this holder is passed as the parent.
      codec = new CipherCodec(this, parent != null ? parent : this);
      // The initializing flag is raised while defaults are set and cleared afterwards; it is
      // cleared even if a setter throws.
      codec.initializing = true;
      codec.setAutoFlush(false);
      codec.setText("");
      codec.setBytes(new byte[0]);
      codec.setRawBytes(new byte[0]);
      codec.setBufferBytes(new byte[0]);
      codec.setLabel("");
      codec.setSubject("");
      codec.setFlag(false);
      codec.setFlagB(false);
    } catch (DecodeException wrappedException) { }

    codec.initializing = false;
  }

  /**
   * Sets the listener to process progress messages.
   */
  public void setListener(SqlComponent listener) {
    this.listener = listener;
  }

  /**
   * Returns the text value.
   */
  public String getText() {
    return codec.getText();
  }

  /**
   * Sets the text value.
   */
  public void setText(String text) {
    try {
      codec.setText(text);
    } catch (DecodeException exception) {
      // Checked DecodeExceptions are wrapped in CodecRuntimeException so that callers see an
      // unchecked exception; every setter below does the same.
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Returns the byte value.
   */
  public byte[] getBytes() {
    return codec.getBytes();
  }

  /**
   * Sets the byte value from a copy of the given array.
   */
  public void setBytes(byte[] bytes) {
    try {

      // The array is cloned, so later changes by the caller do not reach the codec; null is passed
      // on unchanged.
      codec.setBytes(bytes != null ? bytes.clone() : null);
    } catch (DecodeException exception) {
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Sets the byte value from a range of the given array.
   */
  public void setBytesRange(byte[] bytes, int index, int count) {
    try {

      // Only count bytes starting at index are copied in.
      codec.setBytes(ArrayUtil.copyRange(bytes, index, count));
    } catch (DecodeException exception) {
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Sets the byte value from text in the codec's charset.
   */
  public void setEncodedText(String text) {
    try {

      // The text is encoded with the codec's current charset, so changing the charset afterwards
      // does not re-encode values already set.
      codec.setBytes(PlatformUtils.getBytes(text, codec.getCharset()));
    } catch (DecodeException exception) {
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Returns the raw byte value.
   */
  public byte[] getRawBytes() {
    return codec.getRawBytes();
  }

  /**
   * Sets the raw byte value from a copy of the given array.
   */
  public void setRawBytes(byte[] data) {
    try {

      codec.setRawBytes(data != null ? data.clone() : null);
    } catch (DecodeException exception) {
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Sets the raw byte value from a range of the given array.
   */
  public void setRawBytesRange(byte[] bytes, int index, int count) {
    try {

      codec.setRawBytes(ArrayUtil.copyRange(bytes, index, count));
    } catch (DecodeException exception) {
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Sets the raw byte value from text in the codec's charset.
   */
  public void setRawText(String text) {
    try {

      codec.setRawBytes(PlatformUtils.getBytes(text, codec.getCharset()));
    } catch (DecodeException exception) {
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Returns the buffer bytes.
   */
  public byte[] getBufferBytes() {
    return codec.getBufferBytes();
  }

  /**
   * Sets the buffer bytes from a copy of the given array.
   */
  public void setBufferBytes(byte[] data) {
    try {

      codec.setBufferBytes(data != null ? data.clone() : null);
    } catch (DecodeException exception) {
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Sets the buffer bytes from a range of the given array.
   */
  public void setBufferBytesRange(byte[] data, int offset, int length) {
    try {

      codec.setBufferBytes(ArrayUtil.copyRange(data, offset, length));
    } catch (DecodeException exception) {
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Sets the buffer bytes from text in the codec's charset.
   */
  public void setBufferText(String text) {
    try {

      codec.setBufferBytes(PlatformUtils.getBytes(text, codec.getCharset()));
    } catch (DecodeException exception) {
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Returns the label.
   */
  public String getLabel() {
    return codec.getLabel();
  }

  /**
   * Sets the label.
   */
  public void setLabel(String label) {
    try {
      codec.setLabel(label);
    } catch (DecodeException exception) {
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Returns the subject.
   */
  public String getSubject() {
    return codec.getSubject();
  }

  /**
   * Sets the subject.
   */
  public void setSubject(String subject) {
    try {
      codec.setSubject(subject);
    } catch (DecodeException exception) {
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Returns the key bytes.
   */
  public byte[] getKey() {
    return codec.getKey();
  }

  /**
   * Returns the first flag.
   */
  public boolean isFlag() {
    return codec.isFlag();
  }

  /**
   * Sets the first flag.
   */
  public void setFlag(boolean flag) {
    try {
      codec.setFlag(flag);
    } catch (DecodeException exception) {
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Returns the second flag.
   */
  public boolean isFlagB() {
    return codec.isFlagB();
  }

  /**
   * Sets the second flag.
   */
  public void setFlagB(boolean flag) {
    try {
      codec.setFlagB(flag);
    } catch (DecodeException exception) {
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Forwards translation of the specified text value.
   */
  public String translate(String from) {
    try {
      return codec.translate(from);
    } catch (DecodeException exception) {
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Resets the codec.
   */
  public void reset() {
    try {
      codec.reset();
    } catch (DecodeException exception) {
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Forwards the input bytes to the codec's encrypt operation.
   */
  public byte[] encrypt(byte[] plain) {
    try {
      return codec.encrypt(plain);
    } catch (DecodeException exception) {
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Flushes the codec.
   */
  public void flush() {
    try {
      codec.flush();
    } catch (DecodeException exception) {
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Forwards the input bytes to the codec's decrypt operation.
   */
  public byte[] decrypt(byte[] data) {
    try {
      return codec.decrypt(data);
    } catch (DecodeException exception) {
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Clears the codec.
   */
  public void clear() {
    try {
      codec.clear();
    } catch (DecodeException exception) {
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Instructs the codec to read from the specified stream.
   */
  public void readFrom(InputStream in) {
    try {
      codec.readFrom(in);
    } catch (DecodeException exception) {
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Instructs the codec to write to the specified stream.
   */
  public void writeTo(OutputStream out) {
    try {
      codec.writeTo(out);
    } catch (DecodeException exception) {
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Closes the codec's stream, if there is a codec.
   */
  public void closeStream() {
    try {
      // Unlike the other methods, this one tolerates a null codec.
      if (codec != null) {
        codec.closeStream();
      }
    } catch (DecodeException exception) {
      throw new CodecRuntimeException(exception);
    }
  }

  /**
   * Forwards notification message to listener.
   */
  @Override
  public void onNotify(int signal, String message) {
    // With no listener set, notifications and progress are dropped.
    if (listener != null) {
      listener.onNotify(signal, message);
    }
  }

  /**
   * Forwards progress message to listener.
   */
  @Override
  public void onProgress(long processed, int completed) {
    if (listener != null) {
      listener.onProgress(processed, completed);
    }
  }
}
