package unnamed;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileOptions;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessageV3;

/**
 * Descriptor holder of {@link ScoringSettings}. The descriptor is built in code; it is the one
 * protoc would make from:
 * <pre>
 * syntax = "proto3";
 * package unnamed;
 * option java_package = "unnamed";
 * option java_multiple_files = true;
 * option java_outer_classname = "ScoringSettingsProto";
 * message ScoringSettings {
 *   float intensityScale = 1;
 *   float massScale = 2;
 *   int32 maxCharge = 3;
 *   int32 minCount = 4;
 *   int32 maxCount = 5;
 *   bool enabled = 6;
 *   float threshold = 7;
 * }
 * </pre>
 */
public final class ScoringSettingsProto {
  /** Descriptor of the ScoringSettings message. */
  static final Descriptors.Descriptor descriptor;
  /** Reflection table of ScoringSettings, one entry per field in field-number order. */
  static final GeneratedMessageV3.FieldAccessorTable fieldAccessorTable;

  static {
    DescriptorProto message = DescriptorProto.newBuilder()
        .setName("ScoringSettings")
        .addField(field("intensityScale", 1, FieldDescriptorProto.Type.TYPE_FLOAT))
        .addField(field("massScale", 2, FieldDescriptorProto.Type.TYPE_FLOAT))
        .addField(field("maxCharge", 3, FieldDescriptorProto.Type.TYPE_INT32))
        .addField(field("minCount", 4, FieldDescriptorProto.Type.TYPE_INT32))
        .addField(field("maxCount", 5, FieldDescriptorProto.Type.TYPE_INT32))
        .addField(field("enabled", 6, FieldDescriptorProto.Type.TYPE_BOOL))
        .addField(field("threshold", 7, FieldDescriptorProto.Type.TYPE_FLOAT))
        .build();
    FileDescriptorProto file = FileDescriptorProto.newBuilder()
        .setName("unnamed/scoring_settings.proto")
        .setPackage("unnamed")
        .setSyntax("proto3")
        .setOptions(FileOptions.newBuilder()
            .setJavaPackage("unnamed")
            .setJavaMultipleFiles(true)
            .setJavaOuterClassname("ScoringSettingsProto"))
        .addMessageType(message)
        .build();
    try {
      descriptor = Descriptors.FileDescriptor.buildFrom(file, new Descriptors.FileDescriptor[0]).getMessageTypes().get(0);
    } catch (Descriptors.DescriptorValidationException ex) {
      throw new ExceptionInInitializerError(ex);
    }
    fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(descriptor, new String[] {
        "IntensityScale", "MassScale", "MaxCharge", "MinCount", "MaxCount", "Enabled", "Threshold"});
  }

  private ScoringSettingsProto() {
  }

  private static FieldDescriptorProto field(String name, int number, FieldDescriptorProto.Type type) {
    return FieldDescriptorProto.newBuilder()
        .setName(name)
        .setNumber(number)
        .setLabel(FieldDescriptorProto.Label.LABEL_OPTIONAL)
        .setType(type)
        .build();
  }
}
