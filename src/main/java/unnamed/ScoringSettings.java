/*
 * Holds seven scalar scoring settings as an immutable protocol buffer message: two scale factors,
 * a maximum charge, a minimum and maximum count, an on/off flag and a threshold. Values are
 * collected in the nested ScoringSettingsBuilder, which records each field it was given in one
 * presence bit, and buildPartial copies only the flagged fields into a new message. Serialization
 * writes only fields that differ from their default, and parsing goes through PARSER, which feeds
 * a fresh builder's tag-reading mergeFrom and then builds the result. Size and hash are cached on
 * the message because it never changes after construction.
 */
package unnamed;

/**
 * Message instances are read-only; every change goes through a builder obtained from newBuilder()
 * or toBuilder().
 */
public final class ScoringSettings extends
    com.google.protobuf.GeneratedMessageV3 implements
    ScoringSettingsOrBuilder {
  // Use ScoringSettings.newBuilder() to construct.
  private ScoringSettings(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
    // Fields are not copied here; buildPartial0 assigns them afterwards, so any field whose
    // builder bit is unset keeps the Java default of zero or false.
    super(builder);
  }
  /**
   * Used for DEFAULT_INSTANCE and newInstance, so every field starts at its default and none of
   * them are sent on the wire.
   */
  private ScoringSettings() {
    intensityScale_ = 0F;
    massScale_ = 0F;
    maxCharge_ = 0;
    minCount_ = 0;
    maxCount_ = 0;
    enabled_ = false;
    threshold_ = 0F;
  }

  @java.lang.Override
  @SuppressWarnings({"unused"})
  protected java.lang.Object newInstance(
      UnusedPrivateParameter unused) {
    // The protobuf runtime calls this when it needs a blank instance of this type, for example
    // during reflective copying.
    return new ScoringSettings();
  }

  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    // The descriptor comes from ScoringSettingsProto and describes the seven fields by number and
    // type for reflective access.
    return ScoringSettingsProto.descriptor;
  }

  @java.lang.Override
  protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the shared accessor table to the message and builder classes on first use, so
    // reflective getters and setters resolve by field name.
    return ScoringSettingsProto.fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            unnamed.ScoringSettings.class, unnamed.ScoringSettings.ScoringSettingsBuilder.class);
  }

  /**
   * Default 0; writeTo omits it when its raw float bits are zero.
   */
  private float intensityScale_;
  /**
   * <code>float intensityScale = 1;</code>
   * @return The intensityScale.
   */
  public float getIntensityScale() {
    return intensityScale_;
  }

  private float massScale_;
  /**
   * <code>float massScale = 2;</code>
   * @return The massScale.
   */
  public float getMassScale() {
    return massScale_;
  }

  private int maxCharge_;
  /**
   * <code>int32 maxCharge = 3;</code>
   * @return The maxCharge.
   */
  public int getMaxCharge() {
    return maxCharge_;
  }

  private int minCount_;
  /**
   * <code>int32 minCount = 4;</code>
   * @return The minCount.
   */
  public int getMinCount() {
    return minCount_;
  }

  private int maxCount_;
  /**
   * <code>int32 maxCount = 5;</code>
   * @return The maxCount.
   */
  public int getMaxCount() {
    return maxCount_;
  }

  private boolean enabled_;
  /**
   * <code>bool enabled = 6;</code>
   * @return The enabled.
   */
  public boolean isEnabled() {
    return enabled_;
  }
  /** Same as isEnabled(); reflection (toString, getAllFields) looks the getter up by this name. */
  public boolean getEnabled() {
    return enabled_;
  }

  private float threshold_;
  /**
   * <code>float threshold = 7;</code>
   * @return The threshold.
   */
  public float getThreshold() {
    return threshold_;
  }

  /**
   * Tri-state cache: -1 not yet checked, 0 false, 1 true; this message has no required fields, so
   * the first check always stores 1.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    // Fast paths return the cached answer without rechecking.
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // Testing raw bits instead of comparing with 0F means only positive zero is skipped; negative
    // zero (sign bit set) and NaN are still written.
    if (java.lang.Float.floatToRawIntBits(intensityScale_) != 0) {
      output.writeFloat(1, intensityScale_);
    }
    if (java.lang.Float.floatToRawIntBits(massScale_) != 0) {
      output.writeFloat(2, massScale_);
    }
    // Negative int32 values are still written, and protobuf encodes them as a ten-byte varint.
    if (maxCharge_ != 0) {
      output.writeInt32(3, maxCharge_);
    }
    if (minCount_ != 0) {
      output.writeInt32(4, minCount_);
    }
    if (maxCount_ != 0) {
      output.writeInt32(5, maxCount_);
    }
    if (enabled_ != false) {
      output.writeBool(6, enabled_);
    }
    if (java.lang.Float.floatToRawIntBits(threshold_) != 0) {
      output.writeFloat(7, threshold_);
    }
    // Unknown fields read during parsing are written back after the known ones, so a round trip
    // keeps data this schema does not name.
    getUnknownFields().writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // -1 marks the size as not yet computed; caching is valid because the message is immutable.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (java.lang.Float.floatToRawIntBits(intensityScale_) != 0) {
      size += com.google.protobuf.CodedOutputStream
        .computeFloatSize(1, intensityScale_);
    }
    if (java.lang.Float.floatToRawIntBits(massScale_) != 0) {
      size += com.google.protobuf.CodedOutputStream
        .computeFloatSize(2, massScale_);
    }
    if (maxCharge_ != 0) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt32Size(3, maxCharge_);
    }
    if (minCount_ != 0) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt32Size(4, minCount_);
    }
    if (maxCount_ != 0) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt32Size(5, maxCount_);
    }
    if (enabled_ != false) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(6, enabled_);
    }
    if (java.lang.Float.floatToRawIntBits(threshold_) != 0) {
      size += com.google.protobuf.CodedOutputStream
        .computeFloatSize(7, threshold_);
    }
    // The cached size includes unknown fields, so it matches exactly what writeTo emits.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final java.lang.Object obj) {
    if (obj == this) {
     return true;
    }
    // Any other object type falls back to the superclass comparison instead of returning false
    // outright.
    if (!(obj instanceof unnamed.ScoringSettings)) {
      return super.equals(obj);
    }
    unnamed.ScoringSettings other = (unnamed.ScoringSettings) obj;

    // floatToIntBits makes NaN equal to NaN but keeps 0.0 and -0.0 unequal, matching the bit-level
    // treatment in writeTo.
    if (java.lang.Float.floatToIntBits(getIntensityScale())
        != java.lang.Float.floatToIntBits(
            other.getIntensityScale())) return false;
    if (java.lang.Float.floatToIntBits(getMassScale())
        != java.lang.Float.floatToIntBits(
            other.getMassScale())) return false;
    if (getMaxCharge()
        != other.getMaxCharge()) return false;
    if (getMinCount()
        != other.getMinCount()) return false;
    if (getMaxCount()
        != other.getMaxCount()) return false;
    if (isEnabled()
        != other.isEnabled()) return false;
    if (java.lang.Float.floatToIntBits(getThreshold())
        != java.lang.Float.floatToIntBits(
            other.getThreshold())) return false;
    // Two messages with equal known fields but different unknown fields are not equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // Zero means not computed yet; a message whose hash truly is zero recomputes it on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Each field mixes in its number times 37, then its value times 53, so equal values in
    // different fields hash differently.
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + 1;
    hash = (53 * hash) + java.lang.Float.floatToIntBits(
        getIntensityScale());
    hash = (37 * hash) + 2;
    hash = (53 * hash) + java.lang.Float.floatToIntBits(
        getMassScale());
    hash = (37 * hash) + 3;
    hash = (53 * hash) + getMaxCharge();
    hash = (37 * hash) + 4;
    hash = (53 * hash) + getMinCount();
    hash = (37 * hash) + 5;
    hash = (53 * hash) + getMaxCount();
    hash = (37 * hash) + 6;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        isEnabled());
    hash = (37 * hash) + 7;
    hash = (53 * hash) + java.lang.Float.floatToIntBits(
        getThreshold());
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  @java.lang.Override
  public ScoringSettings.ScoringSettingsBuilder newBuilderForType() {
    return newBuilder();
  }
  public static ScoringSettings.ScoringSettingsBuilder newBuilder() {
    // Starting from the default instance yields an empty builder with all presence bits clear.
    return DEFAULT_INSTANCE.toBuilder();
  }
  @java.lang.Override
  public ScoringSettings.ScoringSettingsBuilder toBuilder() {
    // Any other instance is copied by merging, which only carries over its non-default fields, as
    // mergeFromSettings does.
    return this == DEFAULT_INSTANCE
        ? new ScoringSettings.ScoringSettingsBuilder() : new ScoringSettings.ScoringSettingsBuilder().mergeFromSettings(this);
  }

  protected ScoringSettings.ScoringSettingsBuilder newBuilderForParent(
      com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
    // A builder with a parent reports its changes to that parent through onChanged.
    ScoringSettings.ScoringSettingsBuilder builder = new ScoringSettings.ScoringSettingsBuilder(parent);
    return builder;
  }

  @java.lang.Override
  protected com.google.protobuf.Message.Builder newBuilderForType(
      com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
    return newBuilderForParent(parent);
  }

  /**
   * Mutable counterpart of the message; it keeps its own copy of each field plus bitField0_ to
   * record which ones have been set.
   */
  public static final class ScoringSettingsBuilder extends
      com.google.protobuf.GeneratedMessageV3.Builder<ScoringSettings.ScoringSettingsBuilder> implements
      unnamed.ScoringSettingsOrBuilder {

    @java.lang.Override
    protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return ScoringSettingsProto.fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              unnamed.ScoringSettings.class, unnamed.ScoringSettings.ScoringSettingsBuilder.class);
    }

    // Construct using unnamed.ScoringSettings.newBuilder()
    private ScoringSettingsBuilder() {

    }

    private ScoringSettingsBuilder(
        com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
      super(parent);

    }
    @java.lang.Override
    public ScoringSettings.ScoringSettingsBuilder clear() {
      super.clear();
      // Clearing the presence bits first means a later buildPartial copies nothing and the result
      // is the default-valued message.
      bitField0_ = 0;
      intensityScale_ = 0F;
      massScale_ = 0F;
      maxCharge_ = 0;
      minCount_ = 0;
      maxCount_ = 0;
      enabled_ = false;
      threshold_ = 0F;
      return this;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return ScoringSettingsProto.descriptor;
    }

    @java.lang.Override
    public unnamed.ScoringSettings getDefaultInstanceForType() {
      return unnamed.ScoringSettings.getDefaultInstance();
    }

    @java.lang.Override
    public unnamed.ScoringSettings build() {
      unnamed.ScoringSettings result = buildPartial();
      // Never throws for this type because isInitialized always returns true, but the check keeps
      // the standard build contract.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public unnamed.ScoringSettings buildPartial() {
      unnamed.ScoringSettings result = new unnamed.ScoringSettings(this);
      // When no bit is set, the result is left with every field at its default.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    /**
     * Bit layout: 0x01 intensityScale, 0x02 massScale, 0x04 maxCharge, 0x08 minCount, 0x10
     * maxCount, 0x20 enabled, 0x40 threshold.
     */
    private void buildPartial0(unnamed.ScoringSettings result) {
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.intensityScale_ = intensityScale_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.massScale_ = massScale_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.maxCharge_ = maxCharge_;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.minCount_ = minCount_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.maxCount_ = maxCount_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.enabled_ = enabled_;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.threshold_ = threshold_;
      }
    }

    @java.lang.Override
    public ScoringSettings.ScoringSettingsBuilder clone() {
      // The superclass clone returns an independent builder with the same field values and
      // presence bits.
      return super.clone();
    }
    @java.lang.Override
    public ScoringSettings.ScoringSettingsBuilder setField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        java.lang.Object value) {
      return super.setField(field, value);
    }
    @java.lang.Override
    public ScoringSettings.ScoringSettingsBuilder clearField(
        com.google.protobuf.Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @java.lang.Override
    public ScoringSettings.ScoringSettingsBuilder clearOneof(
        com.google.protobuf.Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @java.lang.Override
    public ScoringSettings.ScoringSettingsBuilder setRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        int index, java.lang.Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @java.lang.Override
    public ScoringSettings.ScoringSettingsBuilder addRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        java.lang.Object value) {
      return super.addRepeatedField(field, value);
    }
    @java.lang.Override
    public ScoringSettings.ScoringSettingsBuilder mergeFrom(com.google.protobuf.Message other) {
      if (other instanceof unnamed.ScoringSettings) {
        // A message of the same type takes the direct field-by-field path; any other message goes
        // through the superclass's descriptor-based merge.
        return mergeFromSettings((unnamed.ScoringSettings)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public ScoringSettings.ScoringSettingsBuilder mergeFromSettings(unnamed.ScoringSettings other) {
      // Merging the shared default instance changes nothing, so the method returns before touching
      // fields or calling onChanged.
      if (other == unnamed.ScoringSettings.getDefaultInstance()) return this;
      // Only non-default values override; a zero in other never clears this builder. Example: this
      // builder has maxCharge 3 and other has maxCharge 0, so the result keeps 3. Because -0.0F ==
      // 0F, a negative zero is not merged, while NaN is.
      if (other.getIntensityScale() != 0F) {
        setIntensityScale(other.getIntensityScale());
      }
      if (other.getMassScale() != 0F) {
        setMassScale(other.getMassScale());
      }
      if (other.getMaxCharge() != 0) {
        setMaxCharge(other.getMaxCharge());
      }
      if (other.getMinCount() != 0) {
        setMinCount(other.getMinCount());
      }
      if (other.getMaxCount() != 0) {
        setMaxCount(other.getMaxCount());
      }
      if (other.isEnabled() != false) {
        setEnabled(other.isEnabled());
      }
      if (other.getThreshold() != 0F) {
        setThreshold(other.getThreshold());
      }
      // Unknown fields are merged after the known ones and never replace the builder's existing
      // unknown fields.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      // The message has no required fields, so a builder is always complete.
      return true;
    }

    @java.lang.Override
    public ScoringSettings.ScoringSettingsBuilder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // The registry must be non-null even though none of these fields are extensions.
      if (extensionRegistry == null) {
        throw new java.lang.NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // Each tag is the field number shifted left three bits OR the wire type. Example:
          // intensityScale is field 1 with wire type 5 (fixed32), giving 13; maxCharge is field 3
          // with wire type 0 (varint), giving 24; threshold is field 7 with fixed32, giving 61.
          int tag = input.readTag();
          switch (tag) {
            // A tag of 0 means the input is exhausted and parsing stops.
            case 0:
              done = true;
              break;
            case 13: {
              intensityScale_ = input.readFloat();
              // Parsing sets the presence bit even when the value read is zero, so buildPartial
              // copies it.
              bitField0_ |= 0x00000001;
              break;
            } // case 13
            case 21: {
              massScale_ = input.readFloat();
              bitField0_ |= 0x00000002;
              break;
            } // case 21
            case 24: {
              maxCharge_ = input.readInt32();
              bitField0_ |= 0x00000004;
              break;
            } // case 24
            case 32: {
              minCount_ = input.readInt32();
              bitField0_ |= 0x00000008;
              break;
            } // case 32
            case 40: {
              maxCount_ = input.readInt32();
              bitField0_ |= 0x00000010;
              break;
            } // case 40
            case 48: {
              enabled_ = input.readBool();
              bitField0_ |= 0x00000020;
              break;
            } // case 48
            case 61: {
              threshold_ = input.readFloat();
              bitField0_ |= 0x00000040;
              break;
            } // case 61
            // Unrecognized tags are kept as unknown fields; parseUnknownField returns false only
            // on an end-group tag, which ends this message.
            default: {
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // If the failure was wrapping an I/O error, the underlying IOException is rethrown
        // instead.
        throw e.unwrapIOException();
      } finally {
        // Runs on success and on failure, so a parent builder is notified even when parsing stops
        // partway.
        onChanged();
      } // finally
      return this;
    }
    /**
     * One presence bit per field, laid out as in buildPartial0.
     */
    private int bitField0_;

    private float intensityScale_ ;
    /**
     * <code>float intensityScale = 1;</code>
     * @param value The intensityScale to set.
     * @return This builder for chaining.
     */
    public ScoringSettings.ScoringSettingsBuilder setIntensityScale(float value) {

      // Setting a value, zero included, also sets its presence bit, so buildPartial copies it into
      // the message.
      intensityScale_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    // The builder getter and clear method are looked up by reflection (ScoringSettingsProto.fieldAccessorTable).
    public float getIntensityScale() {
      return intensityScale_;
    }
    public ScoringSettings.ScoringSettingsBuilder clearIntensityScale() {
      // Clearing removes the presence bit and restores the default, so the field is left out of
      // the next built message.
      bitField0_ = (bitField0_ & ~0x00000001);
      intensityScale_ = 0F;
      onChanged();
      return this;
    }

    private float massScale_ ;
    /**
     * <code>float massScale = 2;</code>
     * @param value The massScale to set.
     * @return This builder for chaining.
     */
    public ScoringSettings.ScoringSettingsBuilder setMassScale(float value) {

      // Same pattern as setIntensityScale, using bit 0x02.
      massScale_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    public float getMassScale() {
      return massScale_;
    }
    public ScoringSettings.ScoringSettingsBuilder clearMassScale() {
      bitField0_ = (bitField0_ & ~0x00000002);
      massScale_ = 0F;
      onChanged();
      return this;
    }

    private int maxCharge_ ;
    /**
     * <code>int32 maxCharge = 3;</code>
     * @param value The maxCharge to set.
     * @return This builder for chaining.
     */
    public ScoringSettings.ScoringSettingsBuilder setMaxCharge(int value) {

      // Same pattern, using bit 0x04.
      maxCharge_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    public int getMaxCharge() {
      return maxCharge_;
    }
    public ScoringSettings.ScoringSettingsBuilder clearMaxCharge() {
      bitField0_ = (bitField0_ & ~0x00000004);
      maxCharge_ = 0;
      onChanged();
      return this;
    }

    private int minCount_ ;
    /**
     * <code>int32 minCount = 4;</code>
     * @param value The minCount to set.
     * @return This builder for chaining.
     */
    public ScoringSettings.ScoringSettingsBuilder setMinCount(int value) {

      // Same pattern, using bit 0x08.
      minCount_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    public int getMinCount() {
      return minCount_;
    }
    public ScoringSettings.ScoringSettingsBuilder clearMinCount() {
      bitField0_ = (bitField0_ & ~0x00000008);
      minCount_ = 0;
      onChanged();
      return this;
    }

    private int maxCount_ ;
    /**
     * <code>int32 maxCount = 5;</code>
     * @param value The maxCount to set.
     * @return This builder for chaining.
     */
    public ScoringSettings.ScoringSettingsBuilder setMaxCount(int value) {

      // Same pattern, using bit 0x10.
      maxCount_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    public int getMaxCount() {
      return maxCount_;
    }
    public ScoringSettings.ScoringSettingsBuilder clearMaxCount() {
      bitField0_ = (bitField0_ & ~0x00000010);
      maxCount_ = 0;
      onChanged();
      return this;
    }

    private boolean enabled_ ;
    /**
     * <code>bool enabled = 6;</code>
     * @param value The enabled to set.
     * @return This builder for chaining.
     */
    public ScoringSettings.ScoringSettingsBuilder setEnabled(boolean value) {

      // Same pattern, using bit 0x20; setting false still marks the field as set.
      enabled_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    public boolean getEnabled() {
      return enabled_;
    }
    public ScoringSettings.ScoringSettingsBuilder clearEnabled() {
      bitField0_ = (bitField0_ & ~0x00000020);
      enabled_ = false;
      onChanged();
      return this;
    }

    private float threshold_ ;
    /**
     * <code>float threshold = 7;</code>
     * @param value The threshold to set.
     * @return This builder for chaining.
     */
    public ScoringSettings.ScoringSettingsBuilder setThreshold(float value) {

      // Same pattern, using bit 0x40.
      threshold_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    public float getThreshold() {
      return threshold_;
    }
    public ScoringSettings.ScoringSettingsBuilder clearThreshold() {
      bitField0_ = (bitField0_ & ~0x00000040);
      threshold_ = 0F;
      onChanged();
      return this;
    }
    @java.lang.Override
    public final ScoringSettings.ScoringSettingsBuilder setUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      // Forwarded to the superclass only so the return type is this builder for chaining.
      return super.setUnknownFields(unknownFields);
    }

    @java.lang.Override
    public final ScoringSettings.ScoringSettingsBuilder mergeUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }

  }

  private static final unnamed.ScoringSettings DEFAULT_INSTANCE;
  static {
    // Built once with the no-argument constructor; newBuilder, toBuilder and mergeFromSettings
    // compare against it by identity.
    DEFAULT_INSTANCE = new unnamed.ScoringSettings();
  }

  public static unnamed.ScoringSettings getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final com.google.protobuf.Parser<ScoringSettings>
      PARSER = new com.google.protobuf.AbstractParser<ScoringSettings>() {
    @java.lang.Override
    public ScoringSettings parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Each parse uses a fresh builder, so concurrent parses through the shared PARSER do not
      // share state.
      ScoringSettings.ScoringSettingsBuilder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // On every failure path the partly filled builder is built and attached to the exception,
        // so callers can inspect what was read before the error.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.google.protobuf.UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        throw new com.google.protobuf.InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // Returns buildPartial without an initialization check, which is enough because this type
      // has no required fields.
      return builder.buildPartial();
    }
  };

  public static com.google.protobuf.Parser<ScoringSettings> parser() {
    return PARSER;
  }

  @java.lang.Override
  public com.google.protobuf.Parser<ScoringSettings> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public unnamed.ScoringSettings getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
