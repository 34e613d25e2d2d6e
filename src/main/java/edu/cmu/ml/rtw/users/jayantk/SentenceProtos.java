/*
 * Defines five protocol buffer message types, each an immutable message class paired with a
 * mutable nested Builder and a read-only OrBuilder interface, and ties them to a descriptor parsed
 * from a serialized schema in the outer static initializer. SentenceSetPredictionProto holds
 * repeated SentencePredictionProto entries, each nesting a SentenceProto and an AssertionProto,
 * and SentenceProto nests MentionProto values, so parsing, merging and size computation recurse
 * down that tree. Values are made through newBuilder, setters and build, or through parseFrom,
 * which fills a fresh Builder from the wire and then calls buildPartial. Built messages cache
 * their serialized size and swap string fields between String and UTF-8 ByteString form on demand.
 * The descriptor statics are assigned by the outer static block, and every getDescriptor and
 * reflective accessor table in the nested types reads them.
 */
package edu.cmu.ml.rtw.users.jayantk;

/**
 * Holder with no instances, since its only constructor is private. Every message type, OrBuilder
 * interface and descriptor static in this document is a static member of it, so the whole schema
 * loads together when any nested type first reaches the outer statics.
 */
public final class SentenceProtos {
  private SentenceProtos() {}
  /**
   * The body is empty, so the registry passed in comes back unchanged; parsing with or without it
   * gives the same result for these types.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
  }
  // 文を表すメッセージ
  public static final class SentenceProto extends
      com.google.protobuf.GeneratedMessage
      implements edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProtoOrBuilder {
    // Use SentenceProto.newBuilder() to construct.
    private SentenceProto(Builder builder) {
      // The named fields are not touched here: buildPartial creates the instance through this
      // constructor and then writes every field and the presence bits straight into it, since it
      // can reach the private fields.
      super(builder);
    }
    /**
     * Reached only from the static block at the end of this class, which follows it with
     * initFields; the flag argument just tells this constructor apart from the Builder one.
     */
    private SentenceProto(boolean noInit) {}
    // protobuf-java 3 reads the unknown fields from the message itself (protoc 2.4 code left them to the base class)
    public com.google.protobuf.UnknownFieldSet getUnknownFields() { return unknownFields; }
    
    /**
     * The shared empty SentenceProto: bitField0_ stays zero, so every has-method answers false,
     * and every field holds its default. mergeFrom, mergeArg1-style methods and Builder.clear
     * compare against or copy from it, and the identity check in mergeFrom relies on there being
     * exactly this one instance.
     */
    private static final SentenceProto defaultInstance;
    public static SentenceProto getDefaultInstance() {
      return defaultInstance;
    }
    
    public SentenceProto getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // Read from the outer static assigned by the descriptor assigner at index 0 of the schema's
      // message types.
      return SentenceProtos.internal_static_rtw_users_jayantk_SentenceProto_descriptor;
    }
    
    protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return SentenceProtos.internal_static_rtw_users_jayantk_SentenceProto_fieldAccessorTable;
    }
    
    /**
     * Presence bits of a built message: 0x1 dependency_parse, 0x2 arg1, 0x4 arg2. The repeated arg
     * field has no bit; an empty list means no entries. Example: a message with only arg2 set has
     * bitField0_ equal to 4.
     */
    private int bitField0_;
    // optional string dependency_parse = 1;
    public static final int DEPENDENCY_PARSE_FIELD_NUMBER = 1;
    /**
     * Holds either a String or the raw UTF-8 ByteString read by the parser; the two private
     * accessors below swap the stored form to whichever was last asked for, so repeated reads or
     * writes do not convert again.
     */
    private java.lang.Object dependencyParse_;
    public boolean hasDependencyParse() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * Returns the cached String when there is one; otherwise decodes the stored bytes as UTF-8 for
     * this call.
     */
    public String getDependencyParse() {
      java.lang.Object ref = dependencyParse_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        // The decoded String is cached only when the bytes are valid UTF-8. Invalid bytes stay
        // stored as they were, so writeTo sends the original bytes back out, and each later call
        // decodes again.
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          dependencyParse_ = s;
        }
        return s;
      }
    }
    /**
     * Private because only getSerializedSize and writeTo use it; encoding once and caching the
     * ByteString lets both calls share one encoding of the same string.
     */
    private com.google.protobuf.ByteString getDependencyParseBytes() {
      java.lang.Object ref = dependencyParse_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8((String) ref);
        dependencyParse_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    
    // optional MentionProto arg1 = 2;
    public static final int ARG1_FIELD_NUMBER = 2;
    /**
     * Never null in a built message: initFields sets the default MentionProto and buildPartial
     * copies the builder's value, which is never null either. Test hasArg1, not for null, to learn
     * whether the field was set.
     */
    private edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto arg1_;
    public boolean hasArg1() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto getArg1() {
      return arg1_;
    }
    /**
     * The message itself is immutable and implements the OrBuilder interface, so it is returned
     * directly; the Builder's version can return a live nested builder instead.
     */
    public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder getArg1OrBuilder() {
      return arg1_;
    }
    
    // optional MentionProto arg2 = 3;
    public static final int ARG2_FIELD_NUMBER = 3;
    private edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto arg2_;
    public boolean hasArg2() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto getArg2() {
      return arg2_;
    }
    public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder getArg2OrBuilder() {
      return arg2_;
    }
    
    // repeated MentionProto arg = 4;
    public static final int ARG_FIELD_NUMBER = 4;
    /**
     * Set by buildPartial to the empty list, an unmodifiable wrapper of the builder's list, or the
     * list produced by the field builder, so the accessors return it without copying and callers
     * cannot modify it through them.
     */
    private java.util.List<edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto> arg_;
    public java.util.List<edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto> getArgList() {
      return arg_;
    }
    public java.util.List<? extends edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder> 
        getArgOrBuilderList() {
      return arg_;
    }
    public int getArgCount() {
      return arg_.size();
    }
    public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto getArg(int index) {
      // An index outside 0 to getArgCount()-1 fails with the list's IndexOutOfBoundsException.
      return arg_.get(index);
    }
    public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder getArgOrBuilder(
        int index) {
      return arg_.get(index);
    }
    
    /**
     * Runs only for the default instance; messages from buildPartial get every field from the
     * builder, including defaults for unset fields.
     */
    private void initFields() {
      dependencyParse_ = "";
      arg1_ = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.getDefaultInstance();
      arg2_ = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.getDefaultInstance();
      arg_ = java.util.Collections.emptyList();
    }
    /**
     * Tri-state memo: -1 not yet checked, 1 initialized, 0 not. No field in this type is required,
     * so the first call stores 1 and every call returns true.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      // Any stored answer is returned at once, so the check runs once per message.
      if (isInitialized != -1) return isInitialized == 1;
      
      memoizedIsInitialized = 1;
      return true;
    }
    
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Called for its side effect: it fills the size memo of this message and, through
      // computeMessageSize, of every nested MentionProto, so the length prefixes writeMessage
      // needs below come from cached sizes.
      getSerializedSize();
      // Fields go out in field-number order and only when their presence bit is set, so a string
      // explicitly set to "" is written as tag 10 plus a zero length, while an unset one produces
      // no bytes.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getDependencyParseBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeMessage(2, arg1_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeMessage(3, arg2_);
      }
      // Each list element is its own tag-34 record with a length prefix; an empty list writes
      // nothing, and element order on the wire follows list order.
      for (int i = 0; i < arg_.size(); i++) {
        output.writeMessage(4, arg_.get(i));
      }
      // Fields read during parsing that this type does not define are written after the known
      // ones, so a parse-then-write round trip keeps them.
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * Adds tag, length prefix and payload of each present field. Example: dependency_parse "abc"
     * costs 1 tag byte, 1 length byte and 3 data bytes, 5 in all; arg1 holding only start_index 2
     * costs 1 tag byte, 1 length byte and a 2-byte body, 4 in all.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      // The memo is never invalidated; this holds because a built message's field values never
      // change after buildPartial.
      if (size != -1) return size;
    
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getDependencyParseBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(2, arg1_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(3, arg2_);
      }
      // Each element adds its own tag, length varint and body; three elements of 6-byte bodies add
      // 3 * (1 + 1 + 6) = 24 bytes.
      for (int i = 0; i < arg_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(4, arg_.get(i));
      }
      // Unknown fields are counted so the total matches exactly what writeTo produces, which a
      // caller sizing a buffer from this value depends on.
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    private static final long serialVersionUID = 0L;
    @java.lang.Override
    protected java.lang.Object writeReplace()
        throws java.io.ObjectStreamException {
      // Java serialization goes through the base class's replacement object rather than these
      // fields, so the class body needs no serialization logic of its own.
      return super.writeReplace();
    }
    
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Every parseFrom variant builds a fresh Builder, merges the input into it, then calls
      // buildParsed; malformed input fails inside mergeFrom with InvalidProtocolBufferException
      // and no partial message is returned.
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // The extension registry is passed on to nested mergeFrom calls; this type defines no
      // extensions, so it only matters when unknown fields are checked against it.
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      // Consumes the stream to its end, so a stream holding several messages needs
      // parseDelimitedFrom instead.
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    /**
     * Reads a varint length prefix and then exactly that many bytes, so messages written back to
     * back with a length prefix can be read one at a time from one stream.
     */
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input)) {
        return builder.buildParsed();
      } else {
        // mergeDelimitedFrom returns false when the stream ends before any byte of a prefix, which
        // callers see as null and can treat as the end of a message sequence.
        return null;
      }
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      // Useful when the caller already owns a CodedInputStream over a larger buffer and wants to
      // read one message from its current position to the end.
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    /**
     * Every builder starts as a copy of nothing: empty fields, zero presence bits and no nested
     * field builders unless the library flag forces them.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto prototype) {
      // Copies the prototype through the typed mergeFrom, so only fields set in the prototype are
      // copied and its default instance yields an empty builder.
      return newBuilder().mergeFrom(prototype);
    }
    /**
     * The returned builder starts with this message's values; edits to it never change this
     * message.
     */
    public Builder toBuilder() { return newBuilder(this); }
    
    @java.lang.Override
    protected Builder newBuilderForType(
        com.google.protobuf.GeneratedMessage.BuilderParent parent) {
      // The parent receives change notices from this builder, which lets a nested builder obtained
      // through an outer builder keep the outer one informed.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable counterpart of SentenceProto. Each singular message field lives either in a plain
     * field such as arg1_ or, once a nested builder is needed, inside a field builder such as
     * arg1Builder_; the plain field is set to null at that point, so each accessor checks which
     * holder is active.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder>
       implements edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProtoOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return edu.cmu.ml.rtw.users.jayantk.SentenceProtos.internal_static_rtw_users_jayantk_SentenceProto_descriptor;
      }
      
      protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return edu.cmu.ml.rtw.users.jayantk.SentenceProtos.internal_static_rtw_users_jayantk_SentenceProto_fieldAccessorTable;
      }
      
      // Construct using SentenceProto.newBuilder()
      private Builder() {
        // When the library flag alwaysUseFieldBuilders is set, all nested field builders are
        // created at once rather than on first use; with the flag clear this has no effect.
        maybeForceBuilderInitialization();
      }
      
      private Builder(BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        // Creates the builders for arg1, arg2 and the repeated arg field; the plain fields become
        // null as each builder takes over its value.
        if (edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto.alwaysUseFieldBuilders) {
          getArg1FieldBuilder();
          getArg2FieldBuilder();
          getArgFieldBuilder();
        }
      }
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Resets every field and presence bit. A field whose builder already exists is cleared
       * through that builder, because the plain field is null from the moment the builder took
       * over, so assigning the default there would not reach the value in use.
       */
      public Builder clear() {
        super.clear();
        dependencyParse_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        if (arg1Builder_ == null) {
          arg1_ = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.getDefaultInstance();
        } else {
          arg1Builder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000002);
        if (arg2Builder_ == null) {
          arg2_ = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.getDefaultInstance();
        } else {
          arg2Builder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000004);
        // Resetting the list to the shared empty list and clearing 0x8 means the next add copies
        // into a fresh ArrayList rather than writing into the shared empty one.
        if (argBuilder_ == null) {
          arg_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000008);
        } else {
          argBuilder_.clear();
        }
        return this;
      }
      
      public Builder clone() {
        // Copies through a built snapshot, so the clone and this builder share only immutable
        // messages and frozen lists; whichever edits a list first copies it.
        return create().mergeFrom(buildPartial());
      }
      
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto.getDescriptor();
      }
      
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto getDefaultInstanceForType() {
        return edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto.getDefaultInstance();
      }
      
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto build() {
        edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto result = buildPartial();
        // isInitialized always returns true for this type, so build never throws and returns the
        // same result as buildPartial.
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      private edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto buildParsed()
          throws com.google.protobuf.InvalidProtocolBufferException {
        // Same check as build but with the checked exception type that the parseFrom methods
        // declare.
        edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return result;
      }
      
      /**
       * Fills a new message without checks and resets nothing in the builder except list
       * ownership, so the builder can keep being edited afterwards.
       */
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto buildPartial() {
        edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto result = new edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto(this);
        int from_bitField0_ = bitField0_;
        // Presence bits are rebuilt one by one into a fresh int so the builder-only ownership bit
        // 0x8 never reaches the message. Example: builder bits 0b1101 (dependency_parse, arg2,
        // owned list) give message bits 0b0101.
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        // Copied whether or not the bit is set; an unset field holds "" from the initializer or
        // from a clear call, which matches what the message getter should return.
        result.dependencyParse_ = dependencyParse_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        // With no field builder the stored message is shared as is, which works because messages
        // are immutable; otherwise the field builder builds one.
        if (arg1Builder_ == null) {
          result.arg1_ = arg1_;
        } else {
          result.arg1_ = arg1Builder_.build();
        }
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        if (arg2Builder_ == null) {
          result.arg2_ = arg2_;
        } else {
          result.arg2_ = arg2Builder_.build();
        }
        // The list is frozen and ownership dropped, so the message and builder can share it; the
        // builder's next edit copies it through ensureArgIsMutable and never changes what the
        // message sees.
        if (argBuilder_ == null) {
          if (((bitField0_ & 0x00000008) == 0x00000008)) {
            arg_ = java.util.Collections.unmodifiableList(arg_);
            bitField0_ = (bitField0_ & ~0x00000008);
          }
          result.arg_ = arg_;
        } else {
          result.arg_ = argBuilder_.build();
        }
        result.bitField0_ = to_bitField0_;
        // Library hook called once the message exists; it resets the builder's change-tracking so
        // a later edit again reports to a parent builder.
        onBuilt();
        return result;
      }
      
      public Builder mergeFrom(com.google.protobuf.Message other) {
        // A SentenceProto takes the typed merge below; any other message goes to the base class's
        // descriptor-driven merge.
        if (other instanceof edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto) {
          return mergeFrom((edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Set strings overwrite, set nested messages merge field by field, repeated entries are
       * appended after this builder's entries and unknown fields are combined. Fields not set in
       * other are left alone, so merging never clears anything.
       */
      public Builder mergeFrom(edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto other) {
        // The default instance has nothing set, so merging it would change nothing; the identity
        // check skips the work.
        if (other == edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto.getDefaultInstance()) return this;
        if (other.hasDependencyParse()) {
          setDependencyParse(other.getDependencyParse());
        }
        if (other.hasArg1()) {
          mergeArg1(other.getArg1());
        }
        if (other.hasArg2()) {
          mergeArg2(other.getArg2());
        }
        // Plain-list path. When this builder's list is empty it adopts other's frozen list without
        // copying and drops ownership; otherwise it copies if needed and appends. Example: []
        // merged with [m1, m2] shares [m1, m2]; [m0] merged with it becomes a new list [m0, m1,
        // m2].
        if (argBuilder_ == null) {
          if (!other.arg_.isEmpty()) {
            if (arg_.isEmpty()) {
              arg_ = other.arg_;
              bitField0_ = (bitField0_ & ~0x00000008);
            } else {
              ensureArgIsMutable();
              arg_.addAll(other.arg_);
            }
            onChanged();
          }
        } else {
          // Field-builder path. An empty field builder is disposed and replaced by other's list,
          // and a new field builder is made only when the library flag demands one; a non-empty
          // field builder receives other's entries at the end.
          if (!other.arg_.isEmpty()) {
            if (argBuilder_.isEmpty()) {
              argBuilder_.dispose();
              argBuilder_ = null;
              arg_ = other.arg_;
              bitField0_ = (bitField0_ & ~0x00000008);
              argBuilder_ = 
                edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto.alwaysUseFieldBuilders ?
                  getArgFieldBuilder() : null;
            } else {
              argBuilder_.addAllMessages(other.arg_);
            }
          }
        }
        // Unknown fields of the two messages are combined, so fields this type does not know are
        // kept across merges.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      public final boolean isInitialized() {
        // No required fields anywhere in this type, so a builder is always complete enough to
        // build.
        return true;
      }
      
      /**
       * Reads tags until the input ends or an end-group tag appears. Each tag packs number * 8 +
       * wire type, so the cases below list both field and encoding; any other tag lands in the
       * unknown-field set and is written again on output.
       */
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // Starts from the unknown fields already held, so parsing into a non-empty builder adds to
        // them instead of replacing them.
        com.google.protobuf.UnknownFieldSet.Builder unknownFields =
          com.google.protobuf.UnknownFieldSet.newBuilder(
            this.getUnknownFields());
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            // readTag returns 0 once the input is exhausted, which ends a top-level message.
            case 0:
              this.setUnknownFields(unknownFields.build());
              onChanged();
              return this;
            default: {
              // parseUnknownField returns false only for an end-group tag, which ends this message
              // when it was read as a group; every other unknown tag is stored and the loop
              // continues.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                onChanged();
                return this;
              }
              break;
            }
            // Tag 10 = field 1 * 8 + wire type 2 (length-delimited). The raw bytes are stored
            // without decoding; the getters decode on first use.
            case 10: {
              bitField0_ |= 0x00000001;
              dependencyParse_ = input.readBytes();
              break;
            }
            // Tag 18 = field 2, length-delimited. When arg1 is already present the sub-builder
            // starts from it, so a field that appears twice on the wire merges the two occurrences
            // instead of keeping only the last one.
            case 18: {
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder subBuilder = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.newBuilder();
              if (hasArg1()) {
                subBuilder.mergeFrom(getArg1());
              }
              input.readMessage(subBuilder, extensionRegistry);
              setArg1(subBuilder.buildPartial());
              break;
            }
            // Tag 26 = field 3, length-delimited; arg2 follows the same merge-on-repeat rule as
            // arg1.
            case 26: {
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder subBuilder = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.newBuilder();
              if (hasArg2()) {
                subBuilder.mergeFrom(getArg2());
              }
              input.readMessage(subBuilder, extensionRegistry);
              setArg2(subBuilder.buildPartial());
              break;
            }
            // Tag 34 = field 4, length-delimited. Each occurrence adds one new element; unlike
            // arg1 and arg2, earlier elements are never merged into.
            case 34: {
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder subBuilder = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              addArg(subBuilder.buildPartial());
              break;
            }
          }
        }
      }
      
      /**
       * Builder bits: 0x1 to 0x4 are presence bits as in the message; 0x8 records that arg_ is a
       * private ArrayList this builder may modify, and has nothing to do with presence.
       */
      private int bitField0_;
      
      // optional string dependency_parse = 1;
      private java.lang.Object dependencyParse_ = "";
      public boolean hasDependencyParse() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * Unlike the message getter, the decoded String is cached even when the bytes were not valid
       * UTF-8, so later writes from this builder use the decoded text.
       */
      public String getDependencyParse() {
        java.lang.Object ref = dependencyParse_;
        if (!(ref instanceof String)) {
          String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
          dependencyParse_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * A null value is rejected before the presence bit changes, so a failed call leaves the
       * builder unchanged.
       */
      public Builder setDependencyParse(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        dependencyParse_ = value;
        onChanged();
        return this;
      }
      public Builder clearDependencyParse() {
        bitField0_ = (bitField0_ & ~0x00000001);
        // Takes the default instance's value, which is "", and clears the presence bit so the
        // field is not written.
        dependencyParse_ = getDefaultInstance().getDependencyParse();
        onChanged();
        return this;
      }
      /**
       * Package-private ByteString setter with no null check: the bytes are stored as given and
       * decoded only when a getter asks for them.
       */
      void setDependencyParse(com.google.protobuf.ByteString value) {
        bitField0_ |= 0x00000001;
        dependencyParse_ = value;
        onChanged();
      }
      
      // optional MentionProto arg1 = 2;
      private edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto arg1_ = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.getDefaultInstance();
      /**
       * Null until a nested builder is needed; from then on it holds the value and arg1_ stays
       * null, so every accessor below checks which holder is active.
       */
      private com.google.protobuf.SingleFieldBuilder<
          edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder> arg1Builder_;
      public boolean hasArg1() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto getArg1() {
        // Returns the plain value, or the field builder's current message, which reflects any
        // edits made through getArg1Builder.
        if (arg1Builder_ == null) {
          return arg1_;
        } else {
          return arg1Builder_.getMessage();
        }
      }
      /**
       * Stores the value directly or hands it to the field builder; either way bit 0x2 is set
       * afterwards, so hasArg1 becomes true.
       */
      public Builder setArg1(edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto value) {
        if (arg1Builder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          arg1_ = value;
          onChanged();
        } else {
          arg1Builder_.setMessage(value);
        }
        bitField0_ |= 0x00000002;
        return this;
      }
      public Builder setArg1(
          edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder builderForValue) {
        // builderForValue.build() runs now, so later edits to that builder are not seen by this
        // field.
        if (arg1Builder_ == null) {
          arg1_ = builderForValue.build();
          onChanged();
        } else {
          arg1Builder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000002;
        return this;
      }
      /**
       * Merges field by field only when a non-default value is already present; otherwise the
       * incoming value simply replaces it. Example: current {concept "c"} merged with {start_index
       * 3} gives {concept "c", start_index 3}; an unset arg1 merged with the same just becomes
       * {start_index 3}.
       */
      public Builder mergeArg1(edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto value) {
        if (arg1Builder_ == null) {
          if (((bitField0_ & 0x00000002) == 0x00000002) &&
              arg1_ != edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.getDefaultInstance()) {
            arg1_ =
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.newBuilder(arg1_).mergeFrom(value).buildPartial();
          } else {
            arg1_ = value;
          }
          onChanged();
        } else {
          arg1Builder_.mergeFrom(value);
        }
        bitField0_ |= 0x00000002;
        return this;
      }
      /**
       * Resets the value in whichever holder is active and clears 0x2, so the field is no longer
       * written.
       */
      public Builder clearArg1() {
        if (arg1Builder_ == null) {
          arg1_ = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.getDefaultInstance();
          onChanged();
        } else {
          arg1Builder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
      }
      /**
       * Sets the presence bit before returning, so even if the caller never edits it the field
       * counts as set and goes out as an empty message of 2 bytes (tag and zero length).
       */
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder getArg1Builder() {
        bitField0_ |= 0x00000002;
        onChanged();
        return getArg1FieldBuilder().getBuilder();
      }
      /**
       * Returns the live nested builder when one exists, so reads through it see edits not yet
       * built into a message.
       */
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder getArg1OrBuilder() {
        if (arg1Builder_ != null) {
          return arg1Builder_.getMessageOrBuilder();
        } else {
          return arg1_;
        }
      }
      /**
       * Moves arg1_ into a SingleFieldBuilder on first use, passing this builder as parent and its
       * clean state so the field builder knows when to report changes; nulling arg1_ leaves the
       * field builder as the only holder.
       */
      private com.google.protobuf.SingleFieldBuilder<
          edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder> 
          getArg1FieldBuilder() {
        if (arg1Builder_ == null) {
          arg1Builder_ = new com.google.protobuf.SingleFieldBuilder<
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder>(
                  arg1_,
                  getParentForChildren(),
                  isClean());
          arg1_ = null;
        }
        return arg1Builder_;
      }
      
      // optional MentionProto arg2 = 3;
      private edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto arg2_ = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.getDefaultInstance();
      /**
       * Null until a nested builder for arg2 is needed; then it holds the value and arg2_ is null.
       */
      private com.google.protobuf.SingleFieldBuilder<
          edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder> arg2Builder_;
      public boolean hasArg2() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto getArg2() {
        if (arg2Builder_ == null) {
          return arg2_;
        } else {
          return arg2Builder_.getMessage();
        }
      }
      /**
       * Same rules as setArg1, with presence bit 0x4.
       */
      public Builder setArg2(edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto value) {
        if (arg2Builder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          arg2_ = value;
          onChanged();
        } else {
          arg2Builder_.setMessage(value);
        }
        bitField0_ |= 0x00000004;
        return this;
      }
      public Builder setArg2(
          edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder builderForValue) {
        // Builds builderForValue at once; later changes to it are not seen here.
        if (arg2Builder_ == null) {
          arg2_ = builderForValue.build();
          onChanged();
        } else {
          arg2Builder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000004;
        return this;
      }
      /**
       * Merges into a present non-default value, else replaces it; bit 0x4 is set either way.
       */
      public Builder mergeArg2(edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto value) {
        if (arg2Builder_ == null) {
          if (((bitField0_ & 0x00000004) == 0x00000004) &&
              arg2_ != edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.getDefaultInstance()) {
            arg2_ =
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.newBuilder(arg2_).mergeFrom(value).buildPartial();
          } else {
            arg2_ = value;
          }
          onChanged();
        } else {
          arg2Builder_.mergeFrom(value);
        }
        bitField0_ |= 0x00000004;
        return this;
      }
      /**
       * Clears through the active holder and drops presence bit 0x4.
       */
      public Builder clearArg2() {
        if (arg2Builder_ == null) {
          arg2_ = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.getDefaultInstance();
          onChanged();
        } else {
          arg2Builder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }
      /**
       * Marks arg2 present before returning a builder for it, so an untouched nested builder still
       * serializes as an empty message.
       */
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder getArg2Builder() {
        bitField0_ |= 0x00000004;
        onChanged();
        return getArg2FieldBuilder().getBuilder();
      }
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder getArg2OrBuilder() {
        if (arg2Builder_ != null) {
          return arg2Builder_.getMessageOrBuilder();
        } else {
          return arg2_;
        }
      }
      /**
       * Hands arg2_ over to a new SingleFieldBuilder on first call and nulls the plain field.
       */
      private com.google.protobuf.SingleFieldBuilder<
          edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder> 
          getArg2FieldBuilder() {
        if (arg2Builder_ == null) {
          arg2Builder_ = new com.google.protobuf.SingleFieldBuilder<
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder>(
                  arg2_,
                  getParentForChildren(),
                  isClean());
          arg2_ = null;
        }
        return arg2Builder_;
      }
      
      // repeated MentionProto arg = 4;
      private java.util.List<edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto> arg_ =
        java.util.Collections.emptyList();
      /**
       * Copy-on-write. Without bit 0x8, arg_ may be the shared empty list, a list adopted from
       * another message or one frozen by buildPartial, so it is copied into a new ArrayList first.
       * Example: after buildPartial, the next addArg copies the list and leaves the built
       * message's list untouched.
       */
      private void ensureArgIsMutable() {
        if (!((bitField0_ & 0x00000008) == 0x00000008)) {
          arg_ = new java.util.ArrayList<edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto>(arg_);
          bitField0_ |= 0x00000008;
         }
      }
      
      /**
       * Null until a nested builder is requested for any element; once created it holds all
       * entries and arg_ is null.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder> argBuilder_;
      
      public java.util.List<edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto> getArgList() {
        if (argBuilder_ == null) {
          // An unmodifiable view over the live list: later builder edits can show through it, but
          // the caller cannot change the list with it.
          return java.util.Collections.unmodifiableList(arg_);
        } else {
          return argBuilder_.getMessageList();
        }
      }
      public int getArgCount() {
        if (argBuilder_ == null) {
          return arg_.size();
        } else {
          // Counts entries in whichever holder is active, so the result matches what buildPartial
          // would copy.
          return argBuilder_.getCount();
        }
      }
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto getArg(int index) {
        if (argBuilder_ == null) {
          return arg_.get(index);
        } else {
          return argBuilder_.getMessage(index);
        }
      }
      /**
       * Replaces one entry; an index outside 0 to getArgCount()-1 fails from the list's set call.
       */
      public Builder setArg(
          int index, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto value) {
        if (argBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          // Must run before set, since arg_ may be a list shared with a built message or frozen.
          ensureArgIsMutable();
          arg_.set(index, value);
          onChanged();
        } else {
          argBuilder_.setMessage(index, value);
        }
        return this;
      }
      public Builder setArg(
          int index, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder builderForValue) {
        if (argBuilder_ == null) {
          ensureArgIsMutable();
          arg_.set(index, builderForValue.build());
          onChanged();
        } else {
          argBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Appends at the end; a null value is rejected before the list is copied, so a failed call
       * leaves the builder unchanged.
       */
      public Builder addArg(edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto value) {
        if (argBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureArgIsMutable();
          arg_.add(value);
          onChanged();
        } else {
          argBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * Inserts at index, moving later entries up; index may equal the current count, which
       * appends.
       */
      public Builder addArg(
          int index, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto value) {
        if (argBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureArgIsMutable();
          arg_.add(index, value);
          onChanged();
        } else {
          argBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * Builds builderForValue now and appends the result.
       */
      public Builder addArg(
          edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder builderForValue) {
        if (argBuilder_ == null) {
          ensureArgIsMutable();
          arg_.add(builderForValue.build());
          onChanged();
        } else {
          argBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      public Builder addArg(
          int index, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder builderForValue) {
        if (argBuilder_ == null) {
          ensureArgIsMutable();
          arg_.add(index, builderForValue.build());
          onChanged();
        } else {
          argBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * The base class's addAll adds every element of values to the now-owned list; onChanged then
       * reports the change once for the whole batch.
       */
      public Builder addAllArg(
          java.lang.Iterable<? extends edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto> values) {
        if (argBuilder_ == null) {
          ensureArgIsMutable();
          super.addAll(values, arg_);
          onChanged();
        } else {
          argBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * Drops the list back to the shared empty list and clears ownership, so memory held by the
       * old list is released and the next add starts a new one.
       */
      public Builder clearArg() {
        if (argBuilder_ == null) {
          arg_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000008);
          onChanged();
        } else {
          argBuilder_.clear();
        }
        return this;
      }
      /**
       * Removes the entry at index and shifts later ones down; the list is copied first if not
       * owned.
       */
      public Builder removeArg(int index) {
        if (argBuilder_ == null) {
          ensureArgIsMutable();
          arg_.remove(index);
          onChanged();
        } else {
          argBuilder_.remove(index);
        }
        return this;
      }
      /**
       * Forces the move to a RepeatedFieldBuilder, after which arg_ is null and all list access
       * goes through the field builder.
       */
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder getArgBuilder(
          int index) {
        return getArgFieldBuilder().getBuilder(index);
      }
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder getArgOrBuilder(
          int index) {
        // Without a field builder the stored message serves as the read-only view of the entry.
        if (argBuilder_ == null) {
          return arg_.get(index);  } else {
          return argBuilder_.getMessageOrBuilder(index);
        }
      }
      public java.util.List<? extends edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder> 
           getArgOrBuilderList() {
        if (argBuilder_ != null) {
          return argBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(arg_);
        }
      }
      /**
       * Appends a default MentionProto and returns a live builder for it, so the entry exists at
       * once and is filled in place.
       */
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder addArgBuilder() {
        return getArgFieldBuilder().addBuilder(
            edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.getDefaultInstance());
      }
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder addArgBuilder(
          int index) {
        return getArgFieldBuilder().addBuilder(
            index, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.getDefaultInstance());
      }
      /**
       * Returns builders for every entry, converting all of them to the field-builder path.
       */
      public java.util.List<edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder> 
           getArgBuilderList() {
        return getArgFieldBuilder().getBuilderList();
      }
      /**
       * On first call moves arg_ into a RepeatedFieldBuilder, telling it through bit 0x8 whether
       * the list is owned and may be changed in place or must be copied first; arg_ is then null.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder> 
          getArgFieldBuilder() {
        if (argBuilder_ == null) {
          argBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder>(
                  arg_,
                  ((bitField0_ & 0x00000008) == 0x00000008),
                  getParentForChildren(),
                  isClean());
          arg_ = null;
        }
        return argBuilder_;
      }
    }
    
    static {
      // The default instance is built without a builder, then given defaults by initFields; it is
      // assigned before any caller can reach getDefaultInstance.
      defaultInstance = new SentenceProto(true);
      defaultInstance.initFields();
    }
  }
  
  /**
   * Read-only view shared by SentenceProto and its Builder, so code can read either one without
   * building a message first.
   */
  public interface SentenceProtoOrBuilder
      extends com.google.protobuf.MessageOrBuilder {
    
    // optional string dependency_parse = 1;
    boolean hasDependencyParse();
    String getDependencyParse();
    
    // optional MentionProto arg1 = 2;
    boolean hasArg1();
    edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto getArg1();
    edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder getArg1OrBuilder();
    
    // optional MentionProto arg2 = 3;
    boolean hasArg2();
    edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto getArg2();
    edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder getArg2OrBuilder();
    
    // repeated MentionProto arg = 4;
    java.util.List<edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto> 
        getArgList();
    edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto getArg(int index);
    int getArgCount();
    java.util.List<? extends edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder> 
        getArgOrBuilderList();
    edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder getArgOrBuilder(
        int index);
  }
  /**
   * Immutable message with two optional strings and two optional int32 values; it has no nested
   * message fields, so its Builder needs no field builders.
   */
  public static final class MentionProto extends
      com.google.protobuf.GeneratedMessage
      implements edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder {
    // Use MentionProto.newBuilder() to construct.
    private MentionProto(Builder builder) {
      // Fields are filled by buildPartial after this constructor returns.
      super(builder);
    }
    /**
     * Used only by this class's static block for the default instance.
     */
    private MentionProto(boolean noInit) {}
    // protobuf-java 3 reads the unknown fields from the message itself (protoc 2.4 code left them to the base class)
    public com.google.protobuf.UnknownFieldSet getUnknownFields() { return unknownFields; }
    
    /**
     * The shared empty MentionProto; SentenceProto uses it as the value of unset arg1 and arg2,
     * and mergeArg1 and mergeArg2 compare against it by identity.
     */
    private static final MentionProto defaultInstance;
    public static MentionProto getDefaultInstance() {
      return defaultInstance;
    }
    
    public MentionProto getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // Index 1 of the schema's message types, assigned by the outer descriptor assigner.
      return SentenceProtos.internal_static_rtw_users_jayantk_MentionProto_descriptor;
    }
    
    protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return SentenceProtos.internal_static_rtw_users_jayantk_MentionProto_fieldAccessorTable;
    }
    
    /**
     * Presence bits: 0x1 text_argument, 0x2 concept, 0x4 start_index, 0x8 end_index. Example: a
     * mention with only both indices set has bitField0_ equal to 12.
     */
    private int bitField0_;
    // optional string text_argument = 1;
    public static final int TEXT_ARGUMENT_FIELD_NUMBER = 1;
    /**
     * String or raw UTF-8 ByteString, swapped to the form last needed by the accessors below.
     */
    private java.lang.Object textArgument_;
    public boolean hasTextArgument() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public String getTextArgument() {
      java.lang.Object ref = textArgument_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        // Caches the decoded String only for valid UTF-8, so invalid bytes are kept for output and
        // re-decoded on each read.
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          textArgument_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes and caches once, so the size and write passes reuse one ByteString.
     */
    private com.google.protobuf.ByteString getTextArgumentBytes() {
      java.lang.Object ref = textArgument_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8((String) ref);
        textArgument_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    
    // optional string concept = 2;
    public static final int CONCEPT_FIELD_NUMBER = 2;
    /**
     * Same dual String or ByteString storage as textArgument_, with presence bit 0x2.
     */
    private java.lang.Object concept_;
    public boolean hasConcept() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public String getConcept() {
      java.lang.Object ref = concept_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        // Only valid UTF-8 replaces the stored bytes with the decoded String.
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          concept_ = s;
        }
        return s;
      }
    }
    /**
     * Caches the encoded form for getSerializedSize and writeTo.
     */
    private com.google.protobuf.ByteString getConceptBytes() {
      java.lang.Object ref = concept_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8((String) ref);
        concept_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    
    // optional int32 start_index = 3;
    public static final int START_INDEX_FIELD_NUMBER = 3;
    /**
     * Written as a varint: 0 to 127 take one byte, and a negative value takes ten bytes under the
     * int32 encoding, so start_index 5 costs 2 bytes with its tag and -1 costs 11.
     */
    private int startIndex_;
    public boolean hasStartIndex() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public int getStartIndex() {
      // Returns 0 when unset, the same as an explicit 0; hasStartIndex tells them apart.
      return startIndex_;
    }
    
    // optional int32 end_index = 4;
    public static final int END_INDEX_FIELD_NUMBER = 4;
    /**
     * Same encoding and default as startIndex_, with presence bit 0x8; nothing here relates its
     * value to start_index.
     */
    private int endIndex_;
    public boolean hasEndIndex() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public int getEndIndex() {
      return endIndex_;
    }
    
    /**
     * Applies defaults to the default instance only; built messages copy every value from the
     * builder.
     */
    private void initFields() {
      textArgument_ = "";
      concept_ = "";
      startIndex_ = 0;
      endIndex_ = 0;
    }
    /**
     * -1 unchecked, 1 initialized; no field is required, so it always settles on 1.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      memoizedIsInitialized = 1;
      return true;
    }
    
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Fills the size memo before writing; this type has no nested messages, so the call only
      // caches its own size.
      getSerializedSize();
      // Presence bits decide what is written, so a start_index explicitly set to 0 goes out as tag
      // 24 and a zero byte while an unset one writes nothing.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getTextArgumentBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getConceptBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeInt32(3, startIndex_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeInt32(4, endIndex_);
      }
      // Keeps fields seen during parsing that this type does not define.
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * Example: text_argument "dog" (1 + 1 + 3 = 5 bytes), start_index 2 (1 + 1 = 2) and end_index
     * 3 (2) give 9 bytes, plus any unknown fields.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      // Cached once per message; a built MentionProto never changes, so the first answer stays
      // correct.
      if (size != -1) return size;
    
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getTextArgumentBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(2, getConceptBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(3, startIndex_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(4, endIndex_);
      }
      // Unknown fields are counted so the size matches writeTo's output exactly.
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    private static final long serialVersionUID = 0L;
    @java.lang.Override
    protected java.lang.Object writeReplace()
        throws java.io.ObjectStreamException {
      // Java serialization uses the base class's replacement object.
      return super.writeReplace();
    }
    
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Parses into a fresh builder, then buildParsed; malformed bytes throw
      // InvalidProtocolBufferException.
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      // Reads the stream to its end as one message.
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    /**
     * Reads one length-prefixed message; null means the stream had already ended before the
     * prefix.
     */
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      // Reads from the current position of an existing CodedInputStream to its end.
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    /**
     * New empty builder; MentionProto has no nested field builders to prepare.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto prototype) {
      // Copies only the fields set in prototype.
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    @java.lang.Override
    protected Builder newBuilderForType(
        com.google.protobuf.GeneratedMessage.BuilderParent parent) {
      // The parent receives change notices, which is how a SentenceProto builder learns of edits
      // made through getArg1Builder or getArg2Builder.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable counterpart of MentionProto; all four fields are plain values, so every accessor
     * reads its field directly.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder>
       implements edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProtoOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return edu.cmu.ml.rtw.users.jayantk.SentenceProtos.internal_static_rtw_users_jayantk_MentionProto_descriptor;
      }
      
      protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return edu.cmu.ml.rtw.users.jayantk.SentenceProtos.internal_static_rtw_users_jayantk_MentionProto_fieldAccessorTable;
      }
      
      // Construct using MentionProto.newBuilder()
      private Builder() {
        // Construction differs from the SentenceProto builder only in having nothing to force.
        maybeForceBuilderInitialization();
      }
      
      private Builder(BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * There are no message-typed fields, so no field builder is created whichever way the
       * library flag is set.
       */
      private void maybeForceBuilderInitialization() {
        if (edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.alwaysUseFieldBuilders) {
        }
      }
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Resets all four fields to their defaults and clears every presence bit.
       */
      public Builder clear() {
        super.clear();
        textArgument_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        concept_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        startIndex_ = 0;
        bitField0_ = (bitField0_ & ~0x00000004);
        endIndex_ = 0;
        bitField0_ = (bitField0_ & ~0x00000008);
        return this;
      }
      
      public Builder clone() {
        // The clone copies through a built snapshot; with only strings and ints, nothing mutable
        // is shared.
        return create().mergeFrom(buildPartial());
      }
      
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.getDescriptor();
      }
      
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto getDefaultInstanceForType() {
        return edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.getDefaultInstance();
      }
      
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto build() {
        edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto result = buildPartial();
        // Never true here, as isInitialized always returns true.
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      private edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto buildParsed()
          throws com.google.protobuf.InvalidProtocolBufferException {
        // Same as build but with the parse methods' exception type.
        edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return result;
      }
      
      /**
       * Copies presence bits one for one, since all four bits are presence bits here. Example:
       * builder bits 0b1010 give a message with concept and end_index set.
       */
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto buildPartial() {
        edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto result = new edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        // Values are copied even when unset; they then hold defaults, since every clear method
        // restores them.
        result.textArgument_ = textArgument_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.concept_ = concept_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.startIndex_ = startIndex_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.endIndex_ = endIndex_;
        result.bitField0_ = to_bitField0_;
        // Resets the builder's change tracking after a build.
        onBuilt();
        return result;
      }
      
      public Builder mergeFrom(com.google.protobuf.Message other) {
        // Typed merge for a MentionProto, descriptor-driven merge for anything else.
        if (other instanceof edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto) {
          return mergeFrom((edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Each field set in other overwrites this builder's value; unset fields leave ours alone.
       * Example: ours {start_index 1, end_index 4} merged with {end_index 6} gives {start_index 1,
       * end_index 6}.
       */
      public Builder mergeFrom(edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto other) {
        // The default instance has nothing set, so the merge is skipped by identity.
        if (other == edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.getDefaultInstance()) return this;
        if (other.hasTextArgument()) {
          setTextArgument(other.getTextArgument());
        }
        if (other.hasConcept()) {
          setConcept(other.getConcept());
        }
        if (other.hasStartIndex()) {
          setStartIndex(other.getStartIndex());
        }
        if (other.hasEndIndex()) {
          setEndIndex(other.getEndIndex());
        }
        // Combines unknown fields of both sides.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      public final boolean isInitialized() {
        // No required fields, so any builder state can be built.
        return true;
      }
      
      /**
       * Reads tags until end of input or an end-group tag; the known tags below are number * 8 +
       * wire type, and others are kept as unknown fields.
       */
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // Starts from the unknown fields already held, so parsing into a filled builder adds to
        // them.
        com.google.protobuf.UnknownFieldSet.Builder unknownFields =
          com.google.protobuf.UnknownFieldSet.newBuilder(
            this.getUnknownFields());
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            // readTag returns 0 at the end of the input.
            case 0:
              this.setUnknownFields(unknownFields.build());
              onChanged();
              return this;
            default: {
              // Stores unknown tags; false means an end-group tag closed this message.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                onChanged();
                return this;
              }
              break;
            }
            // Tag 10 = field 1, length-delimited; stores raw bytes for later decoding.
            case 10: {
              bitField0_ |= 0x00000001;
              textArgument_ = input.readBytes();
              break;
            }
            // Tag 18 = field 2, length-delimited; a repeat on the wire overwrites the earlier
            // concept.
            case 18: {
              bitField0_ |= 0x00000002;
              concept_ = input.readBytes();
              break;
            }
            // Tag 24 = field 3 * 8 + wire type 0 (varint); a later occurrence overwrites the
            // earlier value.
            case 24: {
              bitField0_ |= 0x00000004;
              startIndex_ = input.readInt32();
              break;
            }
            // Tag 32 = field 4, varint.
            case 32: {
              bitField0_ |= 0x00000008;
              endIndex_ = input.readInt32();
              break;
            }
          }
        }
      }
      
      /**
       * All four bits are presence bits with the same layout as the message's, which is why
       * buildPartial copies them unchanged.
       */
      private int bitField0_;
      
      // optional string text_argument = 1;
      private java.lang.Object textArgument_ = "";
      public boolean hasTextArgument() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * Decodes and caches the String even when the bytes are not valid UTF-8.
       */
      public String getTextArgument() {
        java.lang.Object ref = textArgument_;
        if (!(ref instanceof String)) {
          String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
          textArgument_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Rejects null before touching the presence bit.
       */
      public Builder setTextArgument(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        textArgument_ = value;
        onChanged();
        return this;
      }
      public Builder clearTextArgument() {
        bitField0_ = (bitField0_ & ~0x00000001);
        // Restores the default "" from the default instance and drops the presence bit.
        textArgument_ = getDefaultInstance().getTextArgument();
        onChanged();
        return this;
      }
      /**
       * Package-private raw-bytes setter without a null check; the getter decodes later.
       */
      void setTextArgument(com.google.protobuf.ByteString value) {
        bitField0_ |= 0x00000001;
        textArgument_ = value;
        onChanged();
      }
      
      // optional string concept = 2;
      private java.lang.Object concept_ = "";
      public boolean hasConcept() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * Decodes bytes on demand and caches the String.
       */
      public String getConcept() {
        java.lang.Object ref = concept_;
        if (!(ref instanceof String)) {
          String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
          concept_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Null is rejected; any other String, including "", sets presence bit 0x2.
       */
      public Builder setConcept(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        concept_ = value;
        onChanged();
        return this;
      }
      public Builder clearConcept() {
        bitField0_ = (bitField0_ & ~0x00000002);
        // Clears the bit and restores "".
        concept_ = getDefaultInstance().getConcept();
        onChanged();
        return this;
      }
      /**
       * Stores raw bytes for concept; decoding waits for getConcept.
       */
      void setConcept(com.google.protobuf.ByteString value) {
        bitField0_ |= 0x00000002;
        concept_ = value;
        onChanged();
      }
      
      // optional int32 start_index = 3;
      private int startIndex_ ;
      public boolean hasStartIndex() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public int getStartIndex() {
        return startIndex_;
      }
      /**
       * Any int is accepted; nothing here checks it against end_index or for being non-negative.
       */
      public Builder setStartIndex(int value) {
        bitField0_ |= 0x00000004;
        startIndex_ = value;
        onChanged();
        return this;
      }
      /**
       * Clears the bit and resets the value to 0, so the field is not written.
       */
      public Builder clearStartIndex() {
        bitField0_ = (bitField0_ & ~0x00000004);
        startIndex_ = 0;
        onChanged();
        return this;
      }
      
      // optional int32 end_index = 4;
      private int endIndex_ ;
      public boolean hasEndIndex() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public int getEndIndex() {
        return endIndex_;
      }
      /**
       * Accepts any int; with bit 0x8 set it is written even when 0.
       */
      public Builder setEndIndex(int value) {
        bitField0_ |= 0x00000008;
        endIndex_ = value;
        onChanged();
        return this;
      }
      /**
       * Clears bit 0x8 and resets the value to 0.
       */
      public Builder clearEndIndex() {
        bitField0_ = (bitField0_ & ~0x00000008);
        endIndex_ = 0;
        onChanged();
        return this;
      }
    }
    
    static {
      // The default instance is built without a builder and filled by initFields.
      defaultInstance = new MentionProto(true);
      defaultInstance.initFields();
    }
  }
  
  /**
   * Read-only view common to MentionProto and its Builder.
   */
  public interface MentionProtoOrBuilder
      extends com.google.protobuf.MessageOrBuilder {
    
    // optional string text_argument = 1;
    boolean hasTextArgument();
    String getTextArgument();
    
    // optional string concept = 2;
    boolean hasConcept();
    String getConcept();
    
    // optional int32 start_index = 3;
    boolean hasStartIndex();
    int getStartIndex();
    
    // optional int32 end_index = 4;
    boolean hasEndIndex();
    int getEndIndex();
  }
  /**
   * Immutable message with an optional string and an optional bool; like MentionProto it has only
   * plain fields.
   */
  public static final class AssertionProto extends
      com.google.protobuf.GeneratedMessage
      implements edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProtoOrBuilder {
    // Use AssertionProto.newBuilder() to construct.
    private AssertionProto(Builder builder) {
      // buildPartial fills the fields after construction.
      super(builder);
    }
    /**
     * Reached only from this class's static block.
     */
    private AssertionProto(boolean noInit) {}
    // protobuf-java 3 reads the unknown fields from the message itself (protoc 2.4 code left them to the base class)
    public com.google.protobuf.UnknownFieldSet getUnknownFields() { return unknownFields; }
    
    /**
     * The shared empty AssertionProto, used as the value of unset assertion fields in
     * SentencePredictionProto and compared by identity in mergeAssertion.
     */
    private static final AssertionProto defaultInstance;
    public static AssertionProto getDefaultInstance() {
      return defaultInstance;
    }
    
    public AssertionProto getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // Index 2 of the schema's message types.
      return SentenceProtos.internal_static_rtw_users_jayantk_AssertionProto_descriptor;
    }
    
    protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return SentenceProtos.internal_static_rtw_users_jayantk_AssertionProto_fieldAccessorTable;
    }
    
    /**
     * Presence bits: 0x1 relation_name, 0x2 is_inverse.
     */
    private int bitField0_;
    // optional string relation_name = 1;
    public static final int RELATION_NAME_FIELD_NUMBER = 1;
    /**
     * String or raw UTF-8 ByteString, swapped by the accessors below.
     */
    private java.lang.Object relationName_;
    public boolean hasRelationName() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public String getRelationName() {
      java.lang.Object ref = relationName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        // Only valid UTF-8 is cached back as a String.
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          relationName_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes once and caches the bytes for the size and write passes.
     */
    private com.google.protobuf.ByteString getRelationNameBytes() {
      java.lang.Object ref = relationName_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8((String) ref);
        relationName_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    
    // optional bool is_inverse = 2;
    public static final int IS_INVERSE_FIELD_NUMBER = 2;
    /**
     * Presence is tracked apart from the value, so an explicit false is written while an unset
     * field is not; getIsInverse returns false in both cases.
     */
    private boolean isInverse_;
    public boolean hasIsInverse() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public boolean getIsInverse() {
      return isInverse_;
    }
    
    /**
     * Defaults for the default instance only.
     */
    private void initFields() {
      relationName_ = "";
      isInverse_ = false;
    }
    /**
     * Always settles on 1, as there are no required fields.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      memoizedIsInitialized = 1;
      return true;
    }
    
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Fills this message's size memo before writing.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getRelationNameBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        // Tag 16 followed by one byte, 0 or 1.
        output.writeBool(2, isInverse_);
      }
      // Unknown fields follow the known ones.
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * Example: relation_name "r" (1 + 1 + 1 = 3 bytes) and is_inverse (2 bytes) give 5.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      // Cached after the first call; a built message never changes.
      if (size != -1) return size;
    
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getRelationNameBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(2, isInverse_);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    private static final long serialVersionUID = 0L;
    @java.lang.Override
    protected java.lang.Object writeReplace()
        throws java.io.ObjectStreamException {
      // Java serialization uses the base class's replacement object.
      return super.writeReplace();
    }
    
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Parses into a fresh builder, then buildParsed; malformed bytes throw.
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      // Treats the whole stream as one message.
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    /**
     * Reads one length-prefixed message and returns null at end of stream.
     */
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      // Reads from the stream's current position to its end.
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    /**
     * New empty builder.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto prototype) {
      // Copies only the prototype's set fields.
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    @java.lang.Override
    protected Builder newBuilderForType(
        com.google.protobuf.GeneratedMessage.BuilderParent parent) {
      // The parent receives change notices, as when edited through SentencePredictionProto's
      // getAssertionBuilder.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable counterpart of AssertionProto with plain fields only.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder>
       implements edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProtoOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return edu.cmu.ml.rtw.users.jayantk.SentenceProtos.internal_static_rtw_users_jayantk_AssertionProto_descriptor;
      }
      
      protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return edu.cmu.ml.rtw.users.jayantk.SentenceProtos.internal_static_rtw_users_jayantk_AssertionProto_fieldAccessorTable;
      }
      
      // Construct using AssertionProto.newBuilder()
      private Builder() {
        // Nothing to force, as there are no message fields.
        maybeForceBuilderInitialization();
      }
      
      private Builder(BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * No field builders exist for this type, so the flag changes nothing.
       */
      private void maybeForceBuilderInitialization() {
        if (edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.alwaysUseFieldBuilders) {
        }
      }
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Resets both fields and clears both presence bits.
       */
      public Builder clear() {
        super.clear();
        relationName_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        isInverse_ = false;
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
      }
      
      public Builder clone() {
        // Copies through a built snapshot.
        return create().mergeFrom(buildPartial());
      }
      
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.getDescriptor();
      }
      
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto getDefaultInstanceForType() {
        return edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.getDefaultInstance();
      }
      
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto build() {
        edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto result = buildPartial();
        // Cannot fail, since isInitialized always returns true.
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      private edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto buildParsed()
          throws com.google.protobuf.InvalidProtocolBufferException {
        // build with the parse methods' exception type.
        edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return result;
      }
      
      /**
       * Both bits are presence bits and are copied as they are.
       */
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto buildPartial() {
        edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto result = new edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        // Copied regardless of presence; unset means the default "".
        result.relationName_ = relationName_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.isInverse_ = isInverse_;
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }
      
      public Builder mergeFrom(com.google.protobuf.Message other) {
        // Typed path for AssertionProto, descriptor-driven merge otherwise.
        if (other instanceof edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto) {
          return mergeFrom((edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Each field set in other overwrites ours. Example: ours {relation_name "r", is_inverse
       * true} merged with {is_inverse false} gives {relation_name "r", is_inverse false}, since
       * the false was explicitly set.
       */
      public Builder mergeFrom(edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto other) {
        // Skips the default instance by identity, as it has nothing set.
        if (other == edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.getDefaultInstance()) return this;
        if (other.hasRelationName()) {
          setRelationName(other.getRelationName());
        }
        if (other.hasIsInverse()) {
          setIsInverse(other.getIsInverse());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      public final boolean isInitialized() {
        // No required fields.
        return true;
      }
      
      /**
       * Reads tags until end of input or end-group; unknown tags are stored and kept.
       */
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // Keeps unknown fields already held.
        com.google.protobuf.UnknownFieldSet.Builder unknownFields =
          com.google.protobuf.UnknownFieldSet.newBuilder(
            this.getUnknownFields());
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            // readTag returns 0 at end of input.
            case 0:
              this.setUnknownFields(unknownFields.build());
              onChanged();
              return this;
            default: {
              // False only for an end-group tag, which ends this message.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                onChanged();
                return this;
              }
              break;
            }
            // Tag 10 = field 1, length-delimited; raw bytes stored for lazy decoding.
            case 10: {
              bitField0_ |= 0x00000001;
              relationName_ = input.readBytes();
              break;
            }
            // Tag 16 = field 2 * 8 + wire type 0 (varint).
            case 16: {
              bitField0_ |= 0x00000002;
              isInverse_ = input.readBool();
              break;
            }
          }
        }
      }
      
      /**
       * Presence bits only, same layout as the message's.
       */
      private int bitField0_;
      
      // optional string relation_name = 1;
      private java.lang.Object relationName_ = "";
      public boolean hasRelationName() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * Decodes and caches on first read.
       */
      public String getRelationName() {
        java.lang.Object ref = relationName_;
        if (!(ref instanceof String)) {
          String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
          relationName_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Null is rejected before any state changes.
       */
      public Builder setRelationName(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        relationName_ = value;
        onChanged();
        return this;
      }
      public Builder clearRelationName() {
        bitField0_ = (bitField0_ & ~0x00000001);
        // Restores "" and clears bit 0x1.
        relationName_ = getDefaultInstance().getRelationName();
        onChanged();
        return this;
      }
      /**
       * Raw-bytes setter without a null check.
       */
      void setRelationName(com.google.protobuf.ByteString value) {
        bitField0_ |= 0x00000001;
        relationName_ = value;
        onChanged();
      }
      
      // optional bool is_inverse = 2;
      private boolean isInverse_ ;
      public boolean hasIsInverse() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public boolean getIsInverse() {
        return isInverse_;
      }
      /**
       * Marks the field present even for false, so false is then written to the wire.
       */
      public Builder setIsInverse(boolean value) {
        bitField0_ |= 0x00000002;
        isInverse_ = value;
        onChanged();
        return this;
      }
      /**
       * Clears bit 0x2 and resets the value to false.
       */
      public Builder clearIsInverse() {
        bitField0_ = (bitField0_ & ~0x00000002);
        isInverse_ = false;
        onChanged();
        return this;
      }
    }
    
    static {
      // Builds the default instance and applies defaults.
      defaultInstance = new AssertionProto(true);
      defaultInstance.initFields();
    }
  }
  
  /**
   * Read-only view common to AssertionProto and its Builder.
   */
  public interface AssertionProtoOrBuilder
      extends com.google.protobuf.MessageOrBuilder {
    
    // optional string relation_name = 1;
    boolean hasRelationName();
    String getRelationName();
    
    // optional bool is_inverse = 2;
    boolean hasIsInverse();
    boolean getIsInverse();
  }
  /**
   * Immutable message holding one SentenceProto, one AssertionProto, a string and a double; its
   * Builder uses field builders for the two message fields, as SentenceProto's does for arg1 and
   * arg2.
   */
  public static final class SentencePredictionProto extends
      com.google.protobuf.GeneratedMessage
      implements edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProtoOrBuilder {
    // Use SentencePredictionProto.newBuilder() to construct.
    private SentencePredictionProto(Builder builder) {
      // buildPartial fills the fields after construction.
      super(builder);
    }
    /**
     * Only the static block uses this constructor.
     */
    private SentencePredictionProto(boolean noInit) {}
    // protobuf-java 3 reads the unknown fields from the message itself (protoc 2.4 code left them to the base class)
    public com.google.protobuf.UnknownFieldSet getUnknownFields() { return unknownFields; }
    
    /**
     * Shared empty instance; SentenceSetPredictionProto's addSentenceBuilder starts new entries
     * from it.
     */
    private static final SentencePredictionProto defaultInstance;
    public static SentencePredictionProto getDefaultInstance() {
      return defaultInstance;
    }
    
    public SentencePredictionProto getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // Index 3 of the schema's message types.
      return SentenceProtos.internal_static_rtw_users_jayantk_SentencePredictionProto_descriptor;
    }
    
    protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return SentenceProtos.internal_static_rtw_users_jayantk_SentencePredictionProto_fieldAccessorTable;
    }
    
    /**
     * Presence bits: 0x1 sentence, 0x2 assertion, 0x4 semantic_parse_string, 0x8 score.
     */
    private int bitField0_;
    // optional SentenceProto sentence = 1;
    public static final int SENTENCE_FIELD_NUMBER = 1;
    /**
     * Never null in a built message; unset means the default SentenceProto, so hasSentence is the
     * test for presence.
     */
    private edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto sentence_;
    public boolean hasSentence() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto getSentence() {
      return sentence_;
    }
    /**
     * Returns the immutable message itself as its read-only view.
     */
    public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProtoOrBuilder getSentenceOrBuilder() {
      return sentence_;
    }
    
    // optional AssertionProto assertion = 2;
    public static final int ASSERTION_FIELD_NUMBER = 2;
    /**
     * Never null in a built message; unset holds the default AssertionProto.
     */
    private edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto assertion_;
    public boolean hasAssertion() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto getAssertion() {
      return assertion_;
    }
    public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProtoOrBuilder getAssertionOrBuilder() {
      return assertion_;
    }
    
    // optional string semantic_parse_string = 3;
    public static final int SEMANTIC_PARSE_STRING_FIELD_NUMBER = 3;
    /**
     * String or raw UTF-8 ByteString, swapped by the accessors below.
     */
    private java.lang.Object semanticParseString_;
    public boolean hasSemanticParseString() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public String getSemanticParseString() {
      java.lang.Object ref = semanticParseString_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        // Only valid UTF-8 is cached back as a String.
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          semanticParseString_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes once for both the size and write passes.
     */
    private com.google.protobuf.ByteString getSemanticParseStringBytes() {
      java.lang.Object ref = semanticParseString_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8((String) ref);
        semanticParseString_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    
    // optional double score = 4;
    public static final int SCORE_FIELD_NUMBER = 4;
    /**
     * Stored and sent as a fixed 8-byte double; unset returns 0.0, the same as an explicit 0.0, so
     * hasScore tells them apart.
     */
    private double score_;
    public boolean hasScore() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public double getScore() {
      return score_;
    }
    
    /**
     * Defaults for the default instance only; the nested defaults are the other types' shared
     * instances.
     */
    private void initFields() {
      sentence_ = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto.getDefaultInstance();
      assertion_ = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.getDefaultInstance();
      semanticParseString_ = "";
      score_ = 0D;
    }
    /**
     * Always settles on 1; neither this type nor its nested types have required fields.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      memoizedIsInitialized = 1;
      return true;
    }
    
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Fills the size memo of this message and of the nested sentence and assertion, whose sizes
      // writeMessage needs for the length prefixes.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        // Nested messages are written with tag and length prefix, so a set but empty sentence
        // still costs 2 bytes.
        output.writeMessage(1, sentence_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeMessage(2, assertion_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getSemanticParseStringBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        // Tag 33 followed by 8 bytes, 9 bytes in all, whatever the value.
        output.writeDouble(4, score_);
      }
      // Unknown fields go last.
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * Example: a sentence whose body is 5 bytes costs 1 + 1 + 5 = 7, and a score adds 9, giving 16
     * bytes for a message with just those two fields.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      // Cached once; the nested messages cache their own sizes as well.
      if (size != -1) return size;
    
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, sentence_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(2, assertion_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, getSemanticParseStringBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeDoubleSize(4, score_);
      }
      // Unknown fields are counted so the total matches writeTo.
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    private static final long serialVersionUID = 0L;
    @java.lang.Override
    protected java.lang.Object writeReplace()
        throws java.io.ObjectStreamException {
      // Java serialization uses the base class's replacement object.
      return super.writeReplace();
    }
    
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Parses into a fresh builder, then buildParsed; malformed bytes throw.
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      // Reads the whole stream as one message.
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    /**
     * Reads one length-prefixed message; null means end of stream.
     */
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      // Reads from the current position to the end of an existing stream.
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    /**
     * New empty builder.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto prototype) {
      // Copies the prototype's set fields, merging its nested messages into empty ones.
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    @java.lang.Override
    protected Builder newBuilderForType(
        com.google.protobuf.GeneratedMessage.BuilderParent parent) {
      // The parent receives change notices, as when this builder is reached through
      // SentenceSetPredictionProto's getSentenceBuilder.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable counterpart of SentencePredictionProto; sentence and assertion each live in a plain
     * field or, once a nested builder is asked for, in a SingleFieldBuilder, with the plain field
     * null from then on.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder>
       implements edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProtoOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return edu.cmu.ml.rtw.users.jayantk.SentenceProtos.internal_static_rtw_users_jayantk_SentencePredictionProto_descriptor;
      }
      
      protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return edu.cmu.ml.rtw.users.jayantk.SentenceProtos.internal_static_rtw_users_jayantk_SentencePredictionProto_fieldAccessorTable;
      }
      
      // Construct using SentencePredictionProto.newBuilder()
      private Builder() {
        // Same setup as the other builders, forcing field builders only when the library flag
        // asks.
        maybeForceBuilderInitialization();
      }
      
      private Builder(BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * Creates both nested field builders up front when the flag is set, nulling sentence_ and
       * assertion_.
       */
      private void maybeForceBuilderInitialization() {
        if (edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto.alwaysUseFieldBuilders) {
          getSentenceFieldBuilder();
          getAssertionFieldBuilder();
        }
      }
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Nested fields are cleared through their field builders when present, because the plain
       * fields are null by then; the string and double are reset directly.
       */
      public Builder clear() {
        super.clear();
        if (sentenceBuilder_ == null) {
          sentence_ = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto.getDefaultInstance();
        } else {
          sentenceBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000001);
        if (assertionBuilder_ == null) {
          assertion_ = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.getDefaultInstance();
        } else {
          assertionBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000002);
        semanticParseString_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        score_ = 0D;
        bitField0_ = (bitField0_ & ~0x00000008);
        return this;
      }
      
      public Builder clone() {
        // Copies through a built snapshot, so the clone shares only immutable messages.
        return create().mergeFrom(buildPartial());
      }
      
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto.getDescriptor();
      }
      
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto getDefaultInstanceForType() {
        return edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto.getDefaultInstance();
      }
      
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto build() {
        edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto result = buildPartial();
        // Cannot fail, since isInitialized always returns true.
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      private edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto buildParsed()
          throws com.google.protobuf.InvalidProtocolBufferException {
        // build with the parse methods' exception type.
        edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return result;
      }
      
      /**
       * All four bits are presence bits and copy across one for one; nested values come from the
       * plain field or are built by the active field builder.
       */
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto buildPartial() {
        edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto result = new edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        // The stored message is shared as is, since messages are immutable.
        if (sentenceBuilder_ == null) {
          result.sentence_ = sentence_;
        } else {
          result.sentence_ = sentenceBuilder_.build();
        }
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        if (assertionBuilder_ == null) {
          result.assertion_ = assertion_;
        } else {
          result.assertion_ = assertionBuilder_.build();
        }
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        // Copied regardless of presence; unset holds "".
        result.semanticParseString_ = semanticParseString_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        // Copied regardless of presence; unset holds 0.0.
        result.score_ = score_;
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }
      
      public Builder mergeFrom(com.google.protobuf.Message other) {
        // Typed path for this type, descriptor-driven merge otherwise.
        if (other instanceof edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto) {
          return mergeFrom((edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Set nested messages are merged field by field into ours, while the string and score are
       * overwritten. Example: ours {score 0.5, sentence {dependency_parse "p"}} merged with {score
       * 0.9, sentence {arg2 m}} gives {score 0.9, sentence {dependency_parse "p", arg2 m}}.
       */
      public Builder mergeFrom(edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto other) {
        // The default instance is skipped by identity.
        if (other == edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto.getDefaultInstance()) return this;
        if (other.hasSentence()) {
          mergeSentence(other.getSentence());
        }
        if (other.hasAssertion()) {
          mergeAssertion(other.getAssertion());
        }
        if (other.hasSemanticParseString()) {
          setSemanticParseString(other.getSemanticParseString());
        }
        if (other.hasScore()) {
          setScore(other.getScore());
        }
        // Combines unknown fields of both messages.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      public final boolean isInitialized() {
        // No required fields.
        return true;
      }
      
      /**
       * Reads tags until end of input or end-group; unknown tags are kept in the unknown-field
       * set.
       */
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // Keeps unknown fields already held.
        com.google.protobuf.UnknownFieldSet.Builder unknownFields =
          com.google.protobuf.UnknownFieldSet.newBuilder(
            this.getUnknownFields());
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            // readTag returns 0 at end of input.
            case 0:
              this.setUnknownFields(unknownFields.build());
              onChanged();
              return this;
            default: {
              // False only for an end-group tag, which closes this message.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                onChanged();
                return this;
              }
              break;
            }
            // Tag 10 = field 1, length-delimited, holding a SentenceProto. An existing sentence is
            // merged in first, so two occurrences on the wire combine rather than the second
            // replacing the first.
            case 10: {
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto.Builder subBuilder = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto.newBuilder();
              if (hasSentence()) {
                subBuilder.mergeFrom(getSentence());
              }
              input.readMessage(subBuilder, extensionRegistry);
              setSentence(subBuilder.buildPartial());
              break;
            }
            // Tag 18 = field 2, length-delimited AssertionProto, with the same merge-on-repeat
            // rule.
            case 18: {
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.Builder subBuilder = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.newBuilder();
              if (hasAssertion()) {
                subBuilder.mergeFrom(getAssertion());
              }
              input.readMessage(subBuilder, extensionRegistry);
              setAssertion(subBuilder.buildPartial());
              break;
            }
            // Tag 26 = field 3, length-delimited; raw bytes stored for lazy decoding.
            case 26: {
              bitField0_ |= 0x00000004;
              semanticParseString_ = input.readBytes();
              break;
            }
            // Tag 33 = field 4 * 8 + wire type 1 (fixed 64-bit), the encoding of a double.
            case 33: {
              bitField0_ |= 0x00000008;
              score_ = input.readDouble();
              break;
            }
          }
        }
      }
      
      /**
       * Presence bits only, same layout as the message's.
       */
      private int bitField0_;
      
      // optional SentenceProto sentence = 1;
      private edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto sentence_ = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto.getDefaultInstance();
      /**
       * Null until a nested builder is needed; it then holds the value and sentence_ is null.
       */
      private com.google.protobuf.SingleFieldBuilder<
          edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto.Builder, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProtoOrBuilder> sentenceBuilder_;
      public boolean hasSentence() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * Returns the plain value or the field builder's current message.
       */
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto getSentence() {
        if (sentenceBuilder_ == null) {
          return sentence_;
        } else {
          return sentenceBuilder_.getMessage();
        }
      }
      /**
       * Sets bit 0x1 in either path; null is rejected on the plain path.
       */
      public Builder setSentence(edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto value) {
        if (sentenceBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          sentence_ = value;
          onChanged();
        } else {
          sentenceBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000001;
        return this;
      }
      public Builder setSentence(
          edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto.Builder builderForValue) {
        // builderForValue is built now; later edits to it are ignored here.
        if (sentenceBuilder_ == null) {
          sentence_ = builderForValue.build();
          onChanged();
        } else {
          sentenceBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000001;
        return this;
      }
      /**
       * Merges into a present non-default sentence, else replaces it. Example: a sentence holding
       * dependency_parse "p" merged with one holding arg1 m yields both fields; an unset sentence
       * simply becomes the incoming one.
       */
      public Builder mergeSentence(edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto value) {
        if (sentenceBuilder_ == null) {
          if (((bitField0_ & 0x00000001) == 0x00000001) &&
              sentence_ != edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto.getDefaultInstance()) {
            sentence_ =
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto.newBuilder(sentence_).mergeFrom(value).buildPartial();
          } else {
            sentence_ = value;
          }
          onChanged();
        } else {
          sentenceBuilder_.mergeFrom(value);
        }
        bitField0_ |= 0x00000001;
        return this;
      }
      /**
       * Clears through the active holder and drops bit 0x1.
       */
      public Builder clearSentence() {
        if (sentenceBuilder_ == null) {
          sentence_ = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto.getDefaultInstance();
          onChanged();
        } else {
          sentenceBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000001);
        return this;
      }
      /**
       * Marks the field present before returning a live builder, so an untouched nested builder
       * still writes an empty sentence.
       */
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto.Builder getSentenceBuilder() {
        bitField0_ |= 0x00000001;
        onChanged();
        return getSentenceFieldBuilder().getBuilder();
      }
      /**
       * Returns the live builder as the view when one exists, so reads see unbuilt edits.
       */
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProtoOrBuilder getSentenceOrBuilder() {
        if (sentenceBuilder_ != null) {
          return sentenceBuilder_.getMessageOrBuilder();
        } else {
          return sentence_;
        }
      }
      /**
       * On first call moves sentence_ into a SingleFieldBuilder and nulls the plain field.
       */
      private com.google.protobuf.SingleFieldBuilder<
          edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto.Builder, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProtoOrBuilder> 
          getSentenceFieldBuilder() {
        if (sentenceBuilder_ == null) {
          sentenceBuilder_ = new com.google.protobuf.SingleFieldBuilder<
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto.Builder, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProtoOrBuilder>(
                  sentence_,
                  getParentForChildren(),
                  isClean());
          sentence_ = null;
        }
        return sentenceBuilder_;
      }
      
      // optional AssertionProto assertion = 2;
      private edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto assertion_ = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.getDefaultInstance();
      /**
       * Null until a nested builder for assertion is needed.
       */
      private com.google.protobuf.SingleFieldBuilder<
          edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.Builder, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProtoOrBuilder> assertionBuilder_;
      public boolean hasAssertion() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * Returns the plain value or the field builder's message.
       */
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto getAssertion() {
        if (assertionBuilder_ == null) {
          return assertion_;
        } else {
          return assertionBuilder_.getMessage();
        }
      }
      /**
       * Sets bit 0x2 in either path.
       */
      public Builder setAssertion(edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto value) {
        if (assertionBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          assertion_ = value;
          onChanged();
        } else {
          assertionBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000002;
        return this;
      }
      public Builder setAssertion(
          edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.Builder builderForValue) {
        // Builds builderForValue immediately.
        if (assertionBuilder_ == null) {
          assertion_ = builderForValue.build();
          onChanged();
        } else {
          assertionBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000002;
        return this;
      }
      /**
       * Merges into a present non-default assertion, else replaces it; bit 0x2 ends up set either
       * way.
       */
      public Builder mergeAssertion(edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto value) {
        if (assertionBuilder_ == null) {
          if (((bitField0_ & 0x00000002) == 0x00000002) &&
              assertion_ != edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.getDefaultInstance()) {
            assertion_ =
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.newBuilder(assertion_).mergeFrom(value).buildPartial();
          } else {
            assertion_ = value;
          }
          onChanged();
        } else {
          assertionBuilder_.mergeFrom(value);
        }
        bitField0_ |= 0x00000002;
        return this;
      }
      /**
       * Clears through the active holder and drops bit 0x2.
       */
      public Builder clearAssertion() {
        if (assertionBuilder_ == null) {
          assertion_ = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.getDefaultInstance();
          onChanged();
        } else {
          assertionBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
      }
      /**
       * Marks assertion present before returning its live builder.
       */
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.Builder getAssertionBuilder() {
        bitField0_ |= 0x00000002;
        onChanged();
        return getAssertionFieldBuilder().getBuilder();
      }
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProtoOrBuilder getAssertionOrBuilder() {
        if (assertionBuilder_ != null) {
          return assertionBuilder_.getMessageOrBuilder();
        } else {
          return assertion_;
        }
      }
      /**
       * Moves assertion_ into a SingleFieldBuilder on first call and nulls the plain field.
       */
      private com.google.protobuf.SingleFieldBuilder<
          edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.Builder, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProtoOrBuilder> 
          getAssertionFieldBuilder() {
        if (assertionBuilder_ == null) {
          assertionBuilder_ = new com.google.protobuf.SingleFieldBuilder<
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.Builder, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProtoOrBuilder>(
                  assertion_,
                  getParentForChildren(),
                  isClean());
          assertion_ = null;
        }
        return assertionBuilder_;
      }
      
      // optional string semantic_parse_string = 3;
      private java.lang.Object semanticParseString_ = "";
      public boolean hasSemanticParseString() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      /**
       * Decodes and caches on first read, even for invalid UTF-8.
       */
      public String getSemanticParseString() {
        java.lang.Object ref = semanticParseString_;
        if (!(ref instanceof String)) {
          String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
          semanticParseString_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Null is rejected before any state changes.
       */
      public Builder setSemanticParseString(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        semanticParseString_ = value;
        onChanged();
        return this;
      }
      public Builder clearSemanticParseString() {
        bitField0_ = (bitField0_ & ~0x00000004);
        // Restores "" and clears bit 0x4.
        semanticParseString_ = getDefaultInstance().getSemanticParseString();
        onChanged();
        return this;
      }
      /**
       * Raw-bytes setter without a null check.
       */
      void setSemanticParseString(com.google.protobuf.ByteString value) {
        bitField0_ |= 0x00000004;
        semanticParseString_ = value;
        onChanged();
      }
      
      // optional double score = 4;
      private double score_ ;
      public boolean hasScore() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public double getScore() {
        return score_;
      }
      /**
       * Any double is accepted, including NaN and infinities, which go out as their 8-byte IEEE
       * 754 bit patterns.
       */
      public Builder setScore(double value) {
        bitField0_ |= 0x00000008;
        score_ = value;
        onChanged();
        return this;
      }
      /**
       * Clears bit 0x8 and resets the value to 0.0.
       */
      public Builder clearScore() {
        bitField0_ = (bitField0_ & ~0x00000008);
        score_ = 0D;
        onChanged();
        return this;
      }
    }
    
    static {
      // Builds the default instance and applies defaults.
      defaultInstance = new SentencePredictionProto(true);
      defaultInstance.initFields();
    }
  }
  
  /**
   * Read-only view common to SentencePredictionProto and its Builder.
   */
  public interface SentencePredictionProtoOrBuilder
      extends com.google.protobuf.MessageOrBuilder {
    
    // optional SentenceProto sentence = 1;
    boolean hasSentence();
    edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto getSentence();
    edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProtoOrBuilder getSentenceOrBuilder();
    
    // optional AssertionProto assertion = 2;
    boolean hasAssertion();
    edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto getAssertion();
    edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProtoOrBuilder getAssertionOrBuilder();
    
    // optional string semantic_parse_string = 3;
    boolean hasSemanticParseString();
    String getSemanticParseString();
    
    // optional double score = 4;
    boolean hasScore();
    double getScore();
  }
  /**
   * Immutable message with two optional strings and five repeated fields: nested
   * SentencePredictionProto entries, AssertionProto entries, two bool lists and a string list. Its
   * Builder keeps copy-on-write lists with one ownership bit per repeated field.
   */
  public static final class SentenceSetPredictionProto extends
      com.google.protobuf.GeneratedMessage
      implements edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProtoOrBuilder {
    // Use SentenceSetPredictionProto.newBuilder() to construct.
    private SentenceSetPredictionProto(Builder builder) {
      // buildPartial fills the fields and lists after construction.
      super(builder);
    }
    /**
     * Only the static block uses this constructor.
     */
    private SentenceSetPredictionProto(boolean noInit) {}
    // protobuf-java 3 reads the unknown fields from the message itself (protoc 2.4 code left them to the base class)
    public com.google.protobuf.UnknownFieldSet getUnknownFields() { return unknownFields; }
    
    /**
     * Shared empty instance with every list empty.
     */
    private static final SentenceSetPredictionProto defaultInstance;
    public static SentenceSetPredictionProto getDefaultInstance() {
      return defaultInstance;
    }
    
    public SentenceSetPredictionProto getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // Index 4 of the schema's message types.
      return SentenceProtos.internal_static_rtw_users_jayantk_SentenceSetPredictionProto_descriptor;
    }
    
    protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return SentenceProtos.internal_static_rtw_users_jayantk_SentenceSetPredictionProto_fieldAccessorTable;
    }
    
    /**
     * Presence bits only for the two strings: 0x1 arg1, 0x2 arg2. Repeated fields have no presence
     * bit.
     */
    private int bitField0_;
    // optional string arg1 = 1;
    public static final int ARG1_FIELD_NUMBER = 1;
    /**
     * Here arg1 is a plain string, unlike SentenceProto's arg1, which is a MentionProto; stored as
     * String or raw UTF-8 ByteString.
     */
    private java.lang.Object arg1_;
    public boolean hasArg1() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public String getArg1() {
      java.lang.Object ref = arg1_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        // Only valid UTF-8 is cached back as a String.
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          arg1_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes once for the size and write passes.
     */
    private com.google.protobuf.ByteString getArg1Bytes() {
      java.lang.Object ref = arg1_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8((String) ref);
        arg1_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    
    // optional string arg2 = 2;
    public static final int ARG2_FIELD_NUMBER = 2;
    /**
     * Same storage and caching as arg1_, with presence bit 0x2.
     */
    private java.lang.Object arg2_;
    public boolean hasArg2() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public String getArg2() {
      java.lang.Object ref = arg2_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        // Only valid UTF-8 replaces the stored bytes.
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          arg2_ = s;
        }
        return s;
      }
    }
    /**
     * Caches the encoded form.
     */
    private com.google.protobuf.ByteString getArg2Bytes() {
      java.lang.Object ref = arg2_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8((String) ref);
        arg2_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    
    // repeated SentencePredictionProto sentence = 3;
    public static final int SENTENCE_FIELD_NUMBER = 3;
    /**
     * Empty list, a frozen list from buildPartial, or the field builder's list; returned to
     * callers as is.
     */
    private java.util.List<edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto> sentence_;
    public java.util.List<edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto> getSentenceList() {
      return sentence_;
    }
    public java.util.List<? extends edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProtoOrBuilder> 
        getSentenceOrBuilderList() {
      return sentence_;
    }
    public int getSentenceCount() {
      return sentence_.size();
    }
    public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto getSentence(int index) {
      // An out-of-range index fails from the list.
      return sentence_.get(index);
    }
    public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProtoOrBuilder getSentenceOrBuilder(
        int index) {
      return sentence_.get(index);
    }
    
    // repeated AssertionProto assertion = 4;
    public static final int ASSERTION_FIELD_NUMBER = 4;
    /**
     * Same sources and sharing rules as sentence_.
     */
    private java.util.List<edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto> assertion_;
    public java.util.List<edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto> getAssertionList() {
      return assertion_;
    }
    public java.util.List<? extends edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProtoOrBuilder> 
        getAssertionOrBuilderList() {
      return assertion_;
    }
    public int getAssertionCount() {
      return assertion_.size();
    }
    public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto getAssertion(int index) {
      return assertion_.get(index);
    }
    public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProtoOrBuilder getAssertionOrBuilder(
        int index) {
      return assertion_.get(index);
    }
    
    // repeated bool predicted_truth_value = 5;
    public static final int PREDICTED_TRUTH_VALUE_FIELD_NUMBER = 5;
    /**
     * Boxed Booleans; the indexed getter unboxes them. The list is returned as buildPartial left
     * it, empty or frozen.
     */
    private java.util.List<java.lang.Boolean> predictedTruthValue_;
    public java.util.List<java.lang.Boolean>
        getPredictedTruthValueList() {
      return predictedTruthValue_;
    }
    public int getPredictedTruthValueCount() {
      return predictedTruthValue_.size();
    }
    public boolean getPredictedTruthValue(int index) {
      // Auto-unboxing; an out-of-range index fails from the list.
      return predictedTruthValue_.get(index);
    }
    
    // repeated bool actual_truth_value = 6;
    public static final int ACTUAL_TRUTH_VALUE_FIELD_NUMBER = 6;
    /**
     * Same storage and rules as predictedTruthValue_, for field 6.
     */
    private java.util.List<java.lang.Boolean> actualTruthValue_;
    public java.util.List<java.lang.Boolean>
        getActualTruthValueList() {
      return actualTruthValue_;
    }
    public int getActualTruthValueCount() {
      return actualTruthValue_.size();
    }
    public boolean getActualTruthValue(int index) {
      return actualTruthValue_.get(index);
    }
    
    // repeated string arg = 7;
    public static final int ARG_FIELD_NUMBER = 7;
    /**
     * A LazyStringList keeps each element as a String or as the bytes read by the parser and
     * converts on access; writeTo reads the byte form through getByteString.
     */
    private com.google.protobuf.LazyStringList arg_;
    public java.util.List<String>
        getArgList() {
      return arg_;
    }
    public int getArgCount() {
      return arg_.size();
    }
    public String getArg(int index) {
      // Returns the element as a String, decoding stored bytes if needed.
      return arg_.get(index);
    }
    
    /**
     * Defaults for the default instance; the string list starts as the library's shared empty lazy
     * list.
     */
    private void initFields() {
      arg1_ = "";
      arg2_ = "";
      sentence_ = java.util.Collections.emptyList();
      assertion_ = java.util.Collections.emptyList();
      predictedTruthValue_ = java.util.Collections.emptyList();
      actualTruthValue_ = java.util.Collections.emptyList();
      arg_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    }
    /**
     * Always settles on 1; no type in this schema has required fields.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      memoizedIsInitialized = 1;
      return true;
    }
    
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Fills the size memo here and in every nested entry, so the length prefixes written below
      // come from cached sizes.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getArg1Bytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getArg2Bytes());
      }
      // Each entry gets its own tag-26 record with a length prefix, in list order.
      for (int i = 0; i < sentence_.size(); i++) {
        output.writeMessage(3, sentence_.get(i));
      }
      for (int i = 0; i < assertion_.size(); i++) {
        output.writeMessage(4, assertion_.get(i));
      }
      // Bools are written unpacked: each element is tag 40 plus one byte. The parser also accepts
      // the packed form under tag 42.
      for (int i = 0; i < predictedTruthValue_.size(); i++) {
        output.writeBool(5, predictedTruthValue_.get(i));
      }
      for (int i = 0; i < actualTruthValue_.size(); i++) {
        // Same unpacked layout under tag 48.
        output.writeBool(6, actualTruthValue_.get(i));
      }
      for (int i = 0; i < arg_.size(); i++) {
        // Each string is written from its byte form under tag 58, so stored bytes go out without
        // being re-encoded.
        output.writeBytes(7, arg_.getByteString(i));
      }
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * Sums strings, nested entries and repeated fields, then caches the result; a built message
     * never changes, so the cache stays right.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getArg1Bytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(2, getArg2Bytes());
      }
      for (int i = 0; i < sentence_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(3, sentence_.get(i));
      }
      for (int i = 0; i < assertion_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(4, assertion_.get(i));
      }
      {
        // Each unpacked bool costs one data byte plus one tag byte. Example: three predicted
        // values add 3 + 3 = 6 bytes.
        int dataSize = 0;
        dataSize = 1 * getPredictedTruthValueList().size();
        size += dataSize;
        size += 1 * getPredictedTruthValueList().size();
      }
      {
        int dataSize = 0;
        // Same accounting for field 6: two values add 2 + 2 = 4 bytes.
        dataSize = 1 * getActualTruthValueList().size();
        size += dataSize;
        size += 1 * getActualTruthValueList().size();
      }
      {
        // Each string adds its length varint and bytes, counted without a tag. Example: "ab" and
        // "c" give 3 + 2 = 5 data bytes.
        int dataSize = 0;
        for (int i = 0; i < arg_.size(); i++) {
          dataSize += com.google.protobuf.CodedOutputStream
            .computeBytesSizeNoTag(arg_.getByteString(i));
        }
        size += dataSize;
        // Then one tag byte per element, since tag 58 fits in one varint byte; the two strings
        // above total 7 bytes.
        size += 1 * getArgList().size();
      }
      // Unknown fields are counted so the total matches writeTo.
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    private static final long serialVersionUID = 0L;
    @java.lang.Override
    protected java.lang.Object writeReplace()
        throws java.io.ObjectStreamException {
      // Java serialization uses the base class's replacement object.
      return super.writeReplace();
    }
    
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Parses into a fresh builder, then buildParsed; malformed bytes throw.
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      // Reads the whole stream as one message.
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    /**
     * Reads one length-prefixed message; null means the stream had already ended.
     */
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      // Reads from the current position to the end of an existing stream.
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    /**
     * New empty builder with every list empty and unowned.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto prototype) {
      // Copies the prototype's strings and appends all its list entries to empty lists, which
      // adopts the prototype's frozen lists without copying.
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    @java.lang.Override
    protected Builder newBuilderForType(
        com.google.protobuf.GeneratedMessage.BuilderParent parent) {
      // The parent receives change notices from this builder.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable counterpart of SentenceSetPredictionProto. The two message lists each live in a
     * plain list or a RepeatedFieldBuilder, never both; the bool and string lists are always plain
     * and copied on first write.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder>
       implements edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProtoOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return edu.cmu.ml.rtw.users.jayantk.SentenceProtos.internal_static_rtw_users_jayantk_SentenceSetPredictionProto_descriptor;
      }
      
      protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return edu.cmu.ml.rtw.users.jayantk.SentenceProtos.internal_static_rtw_users_jayantk_SentenceSetPredictionProto_fieldAccessorTable;
      }
      
      // Construct using SentenceSetPredictionProto.newBuilder()
      private Builder() {
        // Same setup as the other builders.
        maybeForceBuilderInitialization();
      }
      
      private Builder(BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * Creates the repeated field builders for sentence and assertion up front when the library
       * flag asks; both plain lists become null then.
       */
      private void maybeForceBuilderInitialization() {
        if (edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto.alwaysUseFieldBuilders) {
          getSentenceFieldBuilder();
          getAssertionFieldBuilder();
        }
      }
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Resets strings and lists; each plain list goes back to the shared empty list with its
       * ownership bit cleared, and active field builders are cleared in place.
       */
      public Builder clear() {
        super.clear();
        arg1_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        arg2_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        if (sentenceBuilder_ == null) {
          sentence_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000004);
        } else {
          sentenceBuilder_.clear();
        }
        if (assertionBuilder_ == null) {
          assertion_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000008);
        } else {
          assertionBuilder_.clear();
        }
        predictedTruthValue_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000010);
        actualTruthValue_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000020);
        arg_ = com.google.protobuf.LazyStringArrayList.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000040);
        return this;
      }
      
      public Builder clone() {
        // Copies through a built snapshot: the clone adopts the frozen lists, and whichever side
        // edits a list first copies it.
        return create().mergeFrom(buildPartial());
      }
      
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto.getDescriptor();
      }
      
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto getDefaultInstanceForType() {
        return edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto.getDefaultInstance();
      }
      
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto build() {
        edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto result = buildPartial();
        // Cannot fail, since isInitialized always returns true.
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      private edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto buildParsed()
          throws com.google.protobuf.InvalidProtocolBufferException {
        // build with the parse methods' exception type.
        edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return result;
      }
      
      /**
       * Only bits 0x1 and 0x2 reach the message; the five ownership bits stay in the builder. Each
       * owned list is frozen and its bit cleared, so the builder's next edit copies instead of
       * altering the message's list.
       */
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto buildPartial() {
        edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto result = new edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        // Copied regardless of presence; unset holds "".
        result.arg1_ = arg1_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.arg2_ = arg2_;
        // Plain path: the frozen list is shared with the message; field-builder path: the field
        // builder builds the list.
        if (sentenceBuilder_ == null) {
          if (((bitField0_ & 0x00000004) == 0x00000004)) {
            sentence_ = java.util.Collections.unmodifiableList(sentence_);
            bitField0_ = (bitField0_ & ~0x00000004);
          }
          result.sentence_ = sentence_;
        } else {
          result.sentence_ = sentenceBuilder_.build();
        }
        if (assertionBuilder_ == null) {
          if (((bitField0_ & 0x00000008) == 0x00000008)) {
            assertion_ = java.util.Collections.unmodifiableList(assertion_);
            bitField0_ = (bitField0_ & ~0x00000008);
          }
          result.assertion_ = assertion_;
        } else {
          result.assertion_ = assertionBuilder_.build();
        }
        // Bool lists have no field builder, so only the freeze-and-share step applies.
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
          predictedTruthValue_ = java.util.Collections.unmodifiableList(predictedTruthValue_);
          bitField0_ = (bitField0_ & ~0x00000010);
        }
        result.predictedTruthValue_ = predictedTruthValue_;
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
          actualTruthValue_ = java.util.Collections.unmodifiableList(actualTruthValue_);
          bitField0_ = (bitField0_ & ~0x00000020);
        }
        result.actualTruthValue_ = actualTruthValue_;
        // The string list is wrapped in an UnmodifiableLazyStringList rather than a plain
        // unmodifiable list, so the built message can still get each element's bytes.
        if (((bitField0_ & 0x00000040) == 0x00000040)) {
          arg_ = new com.google.protobuf.UnmodifiableLazyStringList(
              arg_);
          bitField0_ = (bitField0_ & ~0x00000040);
        }
        result.arg_ = arg_;
        result.bitField0_ = to_bitField0_;
        // Resets the builder's change tracking after a build.
        onBuilt();
        return result;
      }
      
      public Builder mergeFrom(com.google.protobuf.Message other) {
        // Typed path for this type, descriptor-driven merge otherwise.
        if (other instanceof edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto) {
          return mergeFrom((edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Set strings overwrite; every repeated field appends other's entries after ours, adopting
       * other's frozen list directly when ours is empty. Example: predicted [true] merged with
       * [false, false] gives [true, false, false].
       */
      public Builder mergeFrom(edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto other) {
        // The default instance is skipped by identity, as it has nothing set.
        if (other == edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto.getDefaultInstance()) return this;
        if (other.hasArg1()) {
          setArg1(other.getArg1());
        }
        if (other.hasArg2()) {
          setArg2(other.getArg2());
        }
        // Plain path: adopt when empty, otherwise copy if unowned and append.
        if (sentenceBuilder_ == null) {
          if (!other.sentence_.isEmpty()) {
            if (sentence_.isEmpty()) {
              sentence_ = other.sentence_;
              bitField0_ = (bitField0_ & ~0x00000004);
            } else {
              ensureSentenceIsMutable();
              sentence_.addAll(other.sentence_);
            }
            onChanged();
          }
        } else {
          // Field-builder path: an empty field builder is disposed and replaced by other's list,
          // re-creating one only when the flag forces it; a non-empty one gets other's entries
          // appended.
          if (!other.sentence_.isEmpty()) {
            if (sentenceBuilder_.isEmpty()) {
              sentenceBuilder_.dispose();
              sentenceBuilder_ = null;
              sentence_ = other.sentence_;
              bitField0_ = (bitField0_ & ~0x00000004);
              sentenceBuilder_ = 
                edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto.alwaysUseFieldBuilders ?
                  getSentenceFieldBuilder() : null;
            } else {
              sentenceBuilder_.addAllMessages(other.sentence_);
            }
          }
        }
        // The assertion list follows the same adopt-or-append rules as sentence, with ownership
        // bit 0x8.
        if (assertionBuilder_ == null) {
          if (!other.assertion_.isEmpty()) {
            if (assertion_.isEmpty()) {
              assertion_ = other.assertion_;
              bitField0_ = (bitField0_ & ~0x00000008);
            } else {
              ensureAssertionIsMutable();
              assertion_.addAll(other.assertion_);
            }
            onChanged();
          }
        } else {
          if (!other.assertion_.isEmpty()) {
            if (assertionBuilder_.isEmpty()) {
              assertionBuilder_.dispose();
              assertionBuilder_ = null;
              assertion_ = other.assertion_;
              bitField0_ = (bitField0_ & ~0x00000008);
              assertionBuilder_ = 
                edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto.alwaysUseFieldBuilders ?
                  getAssertionFieldBuilder() : null;
            } else {
              assertionBuilder_.addAllMessages(other.assertion_);
            }
          }
        }
        // Bool lists only have the plain path; adopting drops ownership bit 0x10 so a later write
        // copies first.
        if (!other.predictedTruthValue_.isEmpty()) {
          if (predictedTruthValue_.isEmpty()) {
            predictedTruthValue_ = other.predictedTruthValue_;
            bitField0_ = (bitField0_ & ~0x00000010);
          } else {
            ensurePredictedTruthValueIsMutable();
            predictedTruthValue_.addAll(other.predictedTruthValue_);
          }
          onChanged();
        }
        // Same rules for the actual values, with bit 0x20.
        if (!other.actualTruthValue_.isEmpty()) {
          if (actualTruthValue_.isEmpty()) {
            actualTruthValue_ = other.actualTruthValue_;
            bitField0_ = (bitField0_ & ~0x00000020);
          } else {
            ensureActualTruthValueIsMutable();
            actualTruthValue_.addAll(other.actualTruthValue_);
          }
          onChanged();
        }
        // Same rules for the string list, with bit 0x40.
        if (!other.arg_.isEmpty()) {
          if (arg_.isEmpty()) {
            arg_ = other.arg_;
            bitField0_ = (bitField0_ & ~0x00000040);
          } else {
            ensureArgIsMutable();
            arg_.addAll(other.arg_);
          }
          onChanged();
        }
        // Combines unknown fields of both messages.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      public final boolean isInitialized() {
        // No required fields.
        return true;
      }
      
      /**
       * Reads tags until end of input or end-group; the bool fields accept both unpacked and
       * packed encodings, and unknown tags are kept.
       */
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // Keeps unknown fields already held.
        com.google.protobuf.UnknownFieldSet.Builder unknownFields =
          com.google.protobuf.UnknownFieldSet.newBuilder(
            this.getUnknownFields());
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            // readTag returns 0 at end of input.
            case 0:
              this.setUnknownFields(unknownFields.build());
              onChanged();
              return this;
            default: {
              // False only for an end-group tag, which closes this message.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                onChanged();
                return this;
              }
              break;
            }
            // Tag 10 = field 1, length-delimited; raw bytes kept for lazy decoding.
            case 10: {
              bitField0_ |= 0x00000001;
              arg1_ = input.readBytes();
              break;
            }
            // Tag 18 = field 2, length-delimited.
            case 18: {
              bitField0_ |= 0x00000002;
              arg2_ = input.readBytes();
              break;
            }
            // Tag 26 = field 3, length-delimited. Each occurrence appends one new entry; earlier
            // entries are never merged into.
            case 26: {
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto.Builder subBuilder = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              addSentence(subBuilder.buildPartial());
              break;
            }
            // Tag 34 = field 4, length-delimited; appends one AssertionProto per occurrence.
            case 34: {
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.Builder subBuilder = edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              addAssertion(subBuilder.buildPartial());
              break;
            }
            // Tag 40 = field 5 * 8 + wire type 0: one unpacked bool per tag.
            case 40: {
              ensurePredictedTruthValueIsMutable();
              predictedTruthValue_.add(input.readBool());
              break;
            }
            // Tag 42 = field 5 * 8 + wire type 2: a packed block. pushLimit confines reads to the
            // block's length and popLimit restores the outer limit. Example: length 3 with bytes
            // 1, 0, 1 appends true, false, true.
            case 42: {
              int length = input.readRawVarint32();
              int limit = input.pushLimit(length);
              while (input.getBytesUntilLimit() > 0) {
                addPredictedTruthValue(input.readBool());
              }
              input.popLimit(limit);
              break;
            }
            // Tag 48 = field 6, one unpacked bool.
            case 48: {
              ensureActualTruthValueIsMutable();
              actualTruthValue_.add(input.readBool());
              break;
            }
            // Tag 50 = field 6, packed block read up to its length limit.
            case 50: {
              int length = input.readRawVarint32();
              int limit = input.pushLimit(length);
              while (input.getBytesUntilLimit() > 0) {
                addActualTruthValue(input.readBool());
              }
              input.popLimit(limit);
              break;
            }
            // Tag 58 = field 7, length-delimited; the raw bytes go into the lazy list undecoded.
            case 58: {
              ensureArgIsMutable();
              arg_.add(input.readBytes());
              break;
            }
          }
        }
      }
      
      /**
       * Bits 0x1 and 0x2 are presence bits for arg1 and arg2; 0x4, 0x8, 0x10, 0x20 and 0x40 mark
       * that the sentence, assertion, predicted, actual and arg lists are owned and may be changed
       * in place.
       */
      private int bitField0_;
      
      // optional string arg1 = 1;
      private java.lang.Object arg1_ = "";
      public boolean hasArg1() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * Decodes and caches on first read, even for invalid UTF-8.
       */
      public String getArg1() {
        java.lang.Object ref = arg1_;
        if (!(ref instanceof String)) {
          String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
          arg1_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Null is rejected before any state changes.
       */
      public Builder setArg1(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        arg1_ = value;
        onChanged();
        return this;
      }
      public Builder clearArg1() {
        bitField0_ = (bitField0_ & ~0x00000001);
        // Restores "" and clears bit 0x1.
        arg1_ = getDefaultInstance().getArg1();
        onChanged();
        return this;
      }
      /**
       * Raw-bytes setter without a null check.
       */
      void setArg1(com.google.protobuf.ByteString value) {
        bitField0_ |= 0x00000001;
        arg1_ = value;
        onChanged();
      }
      
      // optional string arg2 = 2;
      private java.lang.Object arg2_ = "";
      public boolean hasArg2() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * Decodes and caches on first read.
       */
      public String getArg2() {
        java.lang.Object ref = arg2_;
        if (!(ref instanceof String)) {
          String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
          arg2_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Null is rejected; any other String sets bit 0x2.
       */
      public Builder setArg2(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        arg2_ = value;
        onChanged();
        return this;
      }
      public Builder clearArg2() {
        bitField0_ = (bitField0_ & ~0x00000002);
        // Restores "" and clears bit 0x2.
        arg2_ = getDefaultInstance().getArg2();
        onChanged();
        return this;
      }
      /**
       * Raw-bytes setter for arg2 without a null check.
       */
      void setArg2(com.google.protobuf.ByteString value) {
        bitField0_ |= 0x00000002;
        arg2_ = value;
        onChanged();
      }
      
      // repeated SentencePredictionProto sentence = 3;
      private java.util.List<edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto> sentence_ =
        java.util.Collections.emptyList();
      /**
       * Copy-on-write: without bit 0x4 the list may be shared or frozen, so it is copied into a
       * new ArrayList before any change.
       */
      private void ensureSentenceIsMutable() {
        if (!((bitField0_ & 0x00000004) == 0x00000004)) {
          sentence_ = new java.util.ArrayList<edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto>(sentence_);
          bitField0_ |= 0x00000004;
         }
      }
      
      /**
       * Null until a nested builder for any entry is needed; then it holds all entries and
       * sentence_ is null.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto.Builder, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProtoOrBuilder> sentenceBuilder_;
      
      public java.util.List<edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto> getSentenceList() {
        if (sentenceBuilder_ == null) {
          // An unmodifiable view over the live list.
          return java.util.Collections.unmodifiableList(sentence_);
        } else {
          return sentenceBuilder_.getMessageList();
        }
      }
      public int getSentenceCount() {
        if (sentenceBuilder_ == null) {
          return sentence_.size();
        } else {
          // Counts entries in whichever holder is active.
          return sentenceBuilder_.getCount();
        }
      }
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto getSentence(int index) {
        if (sentenceBuilder_ == null) {
          return sentence_.get(index);
        } else {
          return sentenceBuilder_.getMessage(index);
        }
      }
      /**
       * Replaces the entry at index after making the list owned; an out-of-range index fails from
       * the list.
       */
      public Builder setSentence(
          int index, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto value) {
        if (sentenceBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureSentenceIsMutable();
          sentence_.set(index, value);
          onChanged();
        } else {
          sentenceBuilder_.setMessage(index, value);
        }
        return this;
      }
      public Builder setSentence(
          int index, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto.Builder builderForValue) {
        // Builds builderForValue at once, then replaces the entry.
        if (sentenceBuilder_ == null) {
          ensureSentenceIsMutable();
          sentence_.set(index, builderForValue.build());
          onChanged();
        } else {
          sentenceBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Appends; null is rejected on the plain path before the list is copied.
       */
      public Builder addSentence(edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto value) {
        if (sentenceBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureSentenceIsMutable();
          sentence_.add(value);
          onChanged();
        } else {
          sentenceBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * Inserts at index; index equal to the count appends.
       */
      public Builder addSentence(
          int index, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto value) {
        if (sentenceBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureSentenceIsMutable();
          sentence_.add(index, value);
          onChanged();
        } else {
          sentenceBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * Builds builderForValue now and appends the result.
       */
      public Builder addSentence(
          edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto.Builder builderForValue) {
        if (sentenceBuilder_ == null) {
          ensureSentenceIsMutable();
          sentence_.add(builderForValue.build());
          onChanged();
        } else {
          sentenceBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * Builds and inserts at index.
       */
      public Builder addSentence(
          int index, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto.Builder builderForValue) {
        if (sentenceBuilder_ == null) {
          ensureSentenceIsMutable();
          sentence_.add(index, builderForValue.build());
          onChanged();
        } else {
          sentenceBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Adds every element of values to the owned list and reports one change for the batch.
       */
      public Builder addAllSentence(
          java.lang.Iterable<? extends edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto> values) {
        if (sentenceBuilder_ == null) {
          ensureSentenceIsMutable();
          super.addAll(values, sentence_);
          onChanged();
        } else {
          sentenceBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * Returns to the shared empty list and drops ownership.
       */
      public Builder clearSentence() {
        if (sentenceBuilder_ == null) {
          sentence_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000004);
          onChanged();
        } else {
          sentenceBuilder_.clear();
        }
        return this;
      }
      /**
       * Removes one entry and shifts later ones down.
       */
      public Builder removeSentence(int index) {
        if (sentenceBuilder_ == null) {
          ensureSentenceIsMutable();
          sentence_.remove(index);
          onChanged();
        } else {
          sentenceBuilder_.remove(index);
        }
        return this;
      }
      /**
       * Forces the field-builder path and returns a live builder for that entry.
       */
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto.Builder getSentenceBuilder(
          int index) {
        return getSentenceFieldBuilder().getBuilder(index);
      }
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProtoOrBuilder getSentenceOrBuilder(
          int index) {
        if (sentenceBuilder_ == null) {
          // Without a field builder the stored message is the read-only view.
          return sentence_.get(index);  } else {
          return sentenceBuilder_.getMessageOrBuilder(index);
        }
      }
      public java.util.List<? extends edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProtoOrBuilder> 
           getSentenceOrBuilderList() {
        if (sentenceBuilder_ != null) {
          return sentenceBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(sentence_);
        }
      }
      /**
       * Appends a default SentencePredictionProto and returns its live builder, so the entry
       * exists before it is filled.
       */
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto.Builder addSentenceBuilder() {
        return getSentenceFieldBuilder().addBuilder(
            edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto.getDefaultInstance());
      }
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto.Builder addSentenceBuilder(
          int index) {
        return getSentenceFieldBuilder().addBuilder(
            index, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto.getDefaultInstance());
      }
      /**
       * Returns builders for every entry, moving them all to the field-builder path.
       */
      public java.util.List<edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto.Builder> 
           getSentenceBuilderList() {
        return getSentenceFieldBuilder().getBuilderList();
      }
      /**
       * On first call moves sentence_ into a RepeatedFieldBuilder, passing ownership bit 0x4 so it
       * knows whether the list may change in place; sentence_ becomes null.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto.Builder, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProtoOrBuilder> 
          getSentenceFieldBuilder() {
        if (sentenceBuilder_ == null) {
          sentenceBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto.Builder, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProtoOrBuilder>(
                  sentence_,
                  ((bitField0_ & 0x00000004) == 0x00000004),
                  getParentForChildren(),
                  isClean());
          sentence_ = null;
        }
        return sentenceBuilder_;
      }
      
      // repeated AssertionProto assertion = 4;
      private java.util.List<edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto> assertion_ =
        java.util.Collections.emptyList();
      /**
       * Copy-on-write for the assertion list, keyed on bit 0x8.
       */
      private void ensureAssertionIsMutable() {
        if (!((bitField0_ & 0x00000008) == 0x00000008)) {
          assertion_ = new java.util.ArrayList<edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto>(assertion_);
          bitField0_ |= 0x00000008;
         }
      }
      
      /**
       * Null until a nested builder is needed; then it holds all assertion entries.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.Builder, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProtoOrBuilder> assertionBuilder_;
      
      /**
       * Unmodifiable view over the live list or the field builder's list.
       */
      public java.util.List<edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto> getAssertionList() {
        if (assertionBuilder_ == null) {
          return java.util.Collections.unmodifiableList(assertion_);
        } else {
          return assertionBuilder_.getMessageList();
        }
      }
      public int getAssertionCount() {
        if (assertionBuilder_ == null) {
          return assertion_.size();
        } else {
          return assertionBuilder_.getCount();
        }
      }
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto getAssertion(int index) {
        if (assertionBuilder_ == null) {
          return assertion_.get(index);
        } else {
          return assertionBuilder_.getMessage(index);
        }
      }
      /**
       * Replaces one entry after making the list owned.
       */
      public Builder setAssertion(
          int index, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto value) {
        if (assertionBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureAssertionIsMutable();
          assertion_.set(index, value);
          onChanged();
        } else {
          assertionBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * Builds builderForValue before replacing.
       */
      public Builder setAssertion(
          int index, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.Builder builderForValue) {
        if (assertionBuilder_ == null) {
          ensureAssertionIsMutable();
          assertion_.set(index, builderForValue.build());
          onChanged();
        } else {
          assertionBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Appends; null is rejected on the plain path.
       */
      public Builder addAssertion(edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto value) {
        if (assertionBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureAssertionIsMutable();
          assertion_.add(value);
          onChanged();
        } else {
          assertionBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * Inserts at index; index equal to the count appends.
       */
      public Builder addAssertion(
          int index, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto value) {
        if (assertionBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureAssertionIsMutable();
          assertion_.add(index, value);
          onChanged();
        } else {
          assertionBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * Builds builderForValue and appends.
       */
      public Builder addAssertion(
          edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.Builder builderForValue) {
        if (assertionBuilder_ == null) {
          ensureAssertionIsMutable();
          assertion_.add(builderForValue.build());
          onChanged();
        } else {
          assertionBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * Builds builderForValue and inserts at index.
       */
      public Builder addAssertion(
          int index, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.Builder builderForValue) {
        if (assertionBuilder_ == null) {
          ensureAssertionIsMutable();
          assertion_.add(index, builderForValue.build());
          onChanged();
        } else {
          assertionBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Adds every element of values and reports one change.
       */
      public Builder addAllAssertion(
          java.lang.Iterable<? extends edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto> values) {
        if (assertionBuilder_ == null) {
          ensureAssertionIsMutable();
          super.addAll(values, assertion_);
          onChanged();
        } else {
          assertionBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * Returns to the shared empty list and drops ownership bit 0x8.
       */
      public Builder clearAssertion() {
        if (assertionBuilder_ == null) {
          assertion_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000008);
          onChanged();
        } else {
          assertionBuilder_.clear();
        }
        return this;
      }
      /**
       * Removes one entry, copying the list first if unowned.
       */
      public Builder removeAssertion(int index) {
        if (assertionBuilder_ == null) {
          ensureAssertionIsMutable();
          assertion_.remove(index);
          onChanged();
        } else {
          assertionBuilder_.remove(index);
        }
        return this;
      }
      /**
       * Forces the field-builder path for assertions.
       */
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.Builder getAssertionBuilder(
          int index) {
        return getAssertionFieldBuilder().getBuilder(index);
      }
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProtoOrBuilder getAssertionOrBuilder(
          int index) {
        if (assertionBuilder_ == null) {
          return assertion_.get(index);  } else {
          return assertionBuilder_.getMessageOrBuilder(index);
        }
      }
      public java.util.List<? extends edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProtoOrBuilder> 
           getAssertionOrBuilderList() {
        if (assertionBuilder_ != null) {
          return assertionBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(assertion_);
        }
      }
      /**
       * Appends a default AssertionProto and returns its live builder.
       */
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.Builder addAssertionBuilder() {
        return getAssertionFieldBuilder().addBuilder(
            edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.getDefaultInstance());
      }
      public edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.Builder addAssertionBuilder(
          int index) {
        return getAssertionFieldBuilder().addBuilder(
            index, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.getDefaultInstance());
      }
      /**
       * Moves every assertion entry to the field-builder path.
       */
      public java.util.List<edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.Builder> 
           getAssertionBuilderList() {
        return getAssertionFieldBuilder().getBuilderList();
      }
      /**
       * Moves assertion_ into a RepeatedFieldBuilder on first call, passing ownership bit 0x8;
       * assertion_ becomes null.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.Builder, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProtoOrBuilder> 
          getAssertionFieldBuilder() {
        if (assertionBuilder_ == null) {
          assertionBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.Builder, edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProtoOrBuilder>(
                  assertion_,
                  ((bitField0_ & 0x00000008) == 0x00000008),
                  getParentForChildren(),
                  isClean());
          assertion_ = null;
        }
        return assertionBuilder_;
      }
      
      // repeated bool predicted_truth_value = 5;
      private java.util.List<java.lang.Boolean> predictedTruthValue_ = java.util.Collections.emptyList();
      /**
       * Copy-on-write keyed on bit 0x10; the copy is an ArrayList of boxed Booleans.
       */
      private void ensurePredictedTruthValueIsMutable() {
        if (!((bitField0_ & 0x00000010) == 0x00000010)) {
          predictedTruthValue_ = new java.util.ArrayList<java.lang.Boolean>(predictedTruthValue_);
          bitField0_ |= 0x00000010;
         }
      }
      /**
       * An unmodifiable view over the live list; there is no field builder for bools.
       */
      public java.util.List<java.lang.Boolean>
          getPredictedTruthValueList() {
        return java.util.Collections.unmodifiableList(predictedTruthValue_);
      }
      public int getPredictedTruthValueCount() {
        return predictedTruthValue_.size();
      }
      public boolean getPredictedTruthValue(int index) {
        return predictedTruthValue_.get(index);
      }
      /**
       * Replaces one value; an out-of-range index fails from the list.
       */
      public Builder setPredictedTruthValue(
          int index, boolean value) {
        ensurePredictedTruthValueIsMutable();
        predictedTruthValue_.set(index, value);
        onChanged();
        return this;
      }
      /**
       * Appends one value; the parser calls this once per element of a packed block.
       */
      public Builder addPredictedTruthValue(boolean value) {
        ensurePredictedTruthValueIsMutable();
        predictedTruthValue_.add(value);
        onChanged();
        return this;
      }
      /**
       * Appends all values and reports one change.
       */
      public Builder addAllPredictedTruthValue(
          java.lang.Iterable<? extends java.lang.Boolean> values) {
        ensurePredictedTruthValueIsMutable();
        super.addAll(values, predictedTruthValue_);
        onChanged();
        return this;
      }
      /**
       * Back to the shared empty list with ownership bit 0x10 cleared.
       */
      public Builder clearPredictedTruthValue() {
        predictedTruthValue_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000010);
        onChanged();
        return this;
      }
      
      // repeated bool actual_truth_value = 6;
      private java.util.List<java.lang.Boolean> actualTruthValue_ = java.util.Collections.emptyList();
      /**
       * Copy-on-write keyed on bit 0x20.
       */
      private void ensureActualTruthValueIsMutable() {
        if (!((bitField0_ & 0x00000020) == 0x00000020)) {
          actualTruthValue_ = new java.util.ArrayList<java.lang.Boolean>(actualTruthValue_);
          bitField0_ |= 0x00000020;
         }
      }
      /**
       * Unmodifiable view over the live list.
       */
      public java.util.List<java.lang.Boolean>
          getActualTruthValueList() {
        return java.util.Collections.unmodifiableList(actualTruthValue_);
      }
      public int getActualTruthValueCount() {
        return actualTruthValue_.size();
      }
      public boolean getActualTruthValue(int index) {
        return actualTruthValue_.get(index);
      }
      /**
       * Replaces one value after making the list owned.
       */
      public Builder setActualTruthValue(
          int index, boolean value) {
        ensureActualTruthValueIsMutable();
        actualTruthValue_.set(index, value);
        onChanged();
        return this;
      }
      /**
       * Appends one value; also used for each element of a packed field-6 block.
       */
      public Builder addActualTruthValue(boolean value) {
        ensureActualTruthValueIsMutable();
        actualTruthValue_.add(value);
        onChanged();
        return this;
      }
      /**
       * Appends all values and reports one change.
       */
      public Builder addAllActualTruthValue(
          java.lang.Iterable<? extends java.lang.Boolean> values) {
        ensureActualTruthValueIsMutable();
        super.addAll(values, actualTruthValue_);
        onChanged();
        return this;
      }
      /**
       * Back to the shared empty list with bit 0x20 cleared.
       */
      public Builder clearActualTruthValue() {
        actualTruthValue_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000020);
        onChanged();
        return this;
      }
      
      // repeated string arg = 7;
      private com.google.protobuf.LazyStringList arg_ = com.google.protobuf.LazyStringArrayList.EMPTY;
      /**
       * Copy-on-write keyed on bit 0x40; the copy is a new LazyStringArrayList, which keeps each
       * element's String or byte form.
       */
      private void ensureArgIsMutable() {
        if (!((bitField0_ & 0x00000040) == 0x00000040)) {
          arg_ = new com.google.protobuf.LazyStringArrayList(arg_);
          bitField0_ |= 0x00000040;
         }
      }
      /**
       * Unmodifiable view over the live lazy list.
       */
      public java.util.List<String>
          getArgList() {
        return java.util.Collections.unmodifiableList(arg_);
      }
      public int getArgCount() {
        return arg_.size();
      }
      /**
       * Returns the element as a String, decoding stored bytes if needed.
       */
      public String getArg(int index) {
        return arg_.get(index);
      }
      /**
       * Null is rejected before the list is copied.
       */
      public Builder setArg(
          int index, String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  ensureArgIsMutable();
        arg_.set(index, value);
        onChanged();
        return this;
      }
      /**
       * Null is rejected; the String is stored as given.
       */
      public Builder addArg(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  ensureArgIsMutable();
        arg_.add(value);
        onChanged();
        return this;
      }
      /**
       * Adds every element of values to the owned lazy list.
       */
      public Builder addAllArg(
          java.lang.Iterable<String> values) {
        ensureArgIsMutable();
        super.addAll(values, arg_);
        onChanged();
        return this;
      }
      /**
       * Back to the shared empty lazy list with bit 0x40 cleared.
       */
      public Builder clearArg() {
        arg_ = com.google.protobuf.LazyStringArrayList.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000040);
        onChanged();
        return this;
      }
      /**
       * Package-private bytes adder without a null check; the element stays as bytes until read as
       * a String.
       */
      void addArg(com.google.protobuf.ByteString value) {
        ensureArgIsMutable();
        arg_.add(value);
        onChanged();
      }
    }
    
    static {
      // Builds the default instance and applies defaults.
      defaultInstance = new SentenceSetPredictionProto(true);
      defaultInstance.initFields();
    }
  }
  
  /**
   * Read-only view common to SentenceSetPredictionProto and its Builder.
   */
  public interface SentenceSetPredictionProtoOrBuilder
      extends com.google.protobuf.MessageOrBuilder {
    
    // optional string arg1 = 1;
    boolean hasArg1();
    String getArg1();
    
    // optional string arg2 = 2;
    boolean hasArg2();
    String getArg2();
    
    // repeated SentencePredictionProto sentence = 3;
    java.util.List<edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto> 
        getSentenceList();
    edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto getSentence(int index);
    int getSentenceCount();
    java.util.List<? extends edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProtoOrBuilder> 
        getSentenceOrBuilderList();
    edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProtoOrBuilder getSentenceOrBuilder(
        int index);
    
    // repeated AssertionProto assertion = 4;
    java.util.List<edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto> 
        getAssertionList();
    edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto getAssertion(int index);
    int getAssertionCount();
    java.util.List<? extends edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProtoOrBuilder> 
        getAssertionOrBuilderList();
    edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProtoOrBuilder getAssertionOrBuilder(
        int index);
    
    // repeated bool predicted_truth_value = 5;
    java.util.List<java.lang.Boolean> getPredictedTruthValueList();
    int getPredictedTruthValueCount();
    boolean getPredictedTruthValue(int index);
    
    // repeated bool actual_truth_value = 6;
    java.util.List<java.lang.Boolean> getActualTruthValueList();
    int getActualTruthValueCount();
    boolean getActualTruthValue(int index);
    
    // repeated string arg = 7;
    java.util.List<String>
        getArgList();
    int getArgCount();
    String getArg(int index);
  }
  
  /**
   * Assigned once by the assigner in the static block below; the nested types' getDescriptor and
   * accessor-table methods read these statics.
   */
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_rtw_users_jayantk_SentenceProto_descriptor;
  private static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_rtw_users_jayantk_SentenceProto_fieldAccessorTable;
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_rtw_users_jayantk_MentionProto_descriptor;
  private static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_rtw_users_jayantk_MentionProto_fieldAccessorTable;
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_rtw_users_jayantk_AssertionProto_descriptor;
  private static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_rtw_users_jayantk_AssertionProto_fieldAccessorTable;
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_rtw_users_jayantk_SentencePredictionProto_descriptor;
  private static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_rtw_users_jayantk_SentencePredictionProto_fieldAccessorTable;
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_rtw_users_jayantk_SentenceSetPredictionProto_descriptor;
  private static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_rtw_users_jayantk_SentenceSetPredictionProto_fieldAccessorTable;
  
  /**
   * The file-level descriptor holding all five message types, set by the assigner.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized schema data, split into string pieces that the library joins and parses. It is
    // consumed only by the library and must stay in step with the field numbers and types the
    // classes above read and write.
    java.lang.String[] descriptorData = {
      "\n\034users/jayantk/Sentence.proto\022\021rtw.users" +
      ".jayantk\"\265\001\n\rSentenceProto\022\030\n\020dependenc" +
      "y_parse\030\001 \001(\t\022-\n\004arg1\030\002 \001(\0132\037.rtw.users" +
      ".jayantk.MentionProto\022-\n\004arg2\030\003 \001(\0132\037.rt" +
      "w.users.jayantk.MentionProto\022,\n\003arg\030\004 \003(" +
      "\0132\037.rtw.users.jayantk.MentionProto\"^\n\014Me" +
      "ntionProto\022\025\n\rtext_argument\030\001 \001(\t\022\017\n\007con" +
      "cept\030\002 \001(\t\022\023\n\013start_index\030\003 \001(\005\022\021\n\tend_i" +
      "ndex\030\004 \001(\005\";\n\016AssertionProto\022\025\n\rrelation" +
      "_name\030\001 \001(\t\022\022\n\nis_inverse\030\002 \001(\010\"\261\001\n\027Sent",
      "encePredictionProto\0222\n\010sentence\030\001 \001(\0132 ." +
      "rtw.users.jayantk.SentenceProto\0224\n\tasser" +
      "tion\030\002 \001(\0132!.rtw.users.jayantk.Assertion" +
      "Proto\022\035\n\025semantic_parse_string\030\003 \001(\t\022\r\n\005" +
      "score\030\004 \001(\001\"\364\001\n\032SentenceSetPredictionPro" +
      "to\022\014\n\004arg1\030\001 \001(\t\022\014\n\004arg2\030\002 \001(\t\022<\n\010sente" +
      "nce\030\003 \003(\0132*.rtw.users.jayantk.SentencePre" +
      "dictionProto\0224\n\tassertion\030\004 \003(\0132!.rtw.us" +
      "ers.jayantk.AssertionProto\022\035\n\025predicted_" +
      "truth_value\030\005 \003(\010\022\032\n\022actual_truth_value\030",
      "\006 \003(\010\022\013\n\003arg\030\007 \003(\tB.\n\034edu.cmu.ml.rtw.use" +
      "rs.jayantkB\016SentenceProtos"
    };
    // Callback the library runs once the file descriptor is built; it fills the statics in the
    // order the message types appear in the schema, indices 0 to 4.
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        public com.google.protobuf.ExtensionRegistry assignDescriptors(
            com.google.protobuf.Descriptors.FileDescriptor root) {
          // Stored first, because each line below reads message types through getDescriptor.
          descriptor = root;
          internal_static_rtw_users_jayantk_SentenceProto_descriptor =
            getDescriptor().getMessageTypes().get(0);
          // The name array must follow field order and match the accessor names above, since
          // reflection derives methods such as getDependencyParse and hasArg1 from these names.
          internal_static_rtw_users_jayantk_SentenceProto_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_rtw_users_jayantk_SentenceProto_descriptor,
              new java.lang.String[] { "DependencyParse", "Arg1", "Arg2", "Arg", },
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto.class,
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceProto.Builder.class);
          internal_static_rtw_users_jayantk_MentionProto_descriptor =
            getDescriptor().getMessageTypes().get(1);
          // Maps MentionProto's four fields to its reflective accessors.
          internal_static_rtw_users_jayantk_MentionProto_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_rtw_users_jayantk_MentionProto_descriptor,
              new java.lang.String[] { "TextArgument", "Concept", "StartIndex", "EndIndex", },
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.class,
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.MentionProto.Builder.class);
          internal_static_rtw_users_jayantk_AssertionProto_descriptor =
            getDescriptor().getMessageTypes().get(2);
          // Maps AssertionProto's two fields to its reflective accessors.
          internal_static_rtw_users_jayantk_AssertionProto_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_rtw_users_jayantk_AssertionProto_descriptor,
              new java.lang.String[] { "RelationName", "IsInverse", },
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.class,
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.AssertionProto.Builder.class);
          internal_static_rtw_users_jayantk_SentencePredictionProto_descriptor =
            getDescriptor().getMessageTypes().get(3);
          // Maps SentencePredictionProto's four fields to its reflective accessors.
          internal_static_rtw_users_jayantk_SentencePredictionProto_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_rtw_users_jayantk_SentencePredictionProto_descriptor,
              new java.lang.String[] { "Sentence", "Assertion", "SemanticParseString", "Score", },
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto.class,
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentencePredictionProto.Builder.class);
          internal_static_rtw_users_jayantk_SentenceSetPredictionProto_descriptor =
            getDescriptor().getMessageTypes().get(4);
          // Maps all seven fields of SentenceSetPredictionProto, in field-number order.
          internal_static_rtw_users_jayantk_SentenceSetPredictionProto_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_rtw_users_jayantk_SentenceSetPredictionProto_descriptor,
              new java.lang.String[] { "Arg1", "Arg2", "Sentence", "Assertion", "PredictedTruthValue", "ActualTruthValue", "Arg", },
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto.class,
              edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto.Builder.class);
          // Returns no extension registry, as there are no extensions to register.
          return null;
        }
      };
    // Builds the descriptor from the data with an empty dependency array, then runs the assigner.
    com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        }, assigner);
  }
}
