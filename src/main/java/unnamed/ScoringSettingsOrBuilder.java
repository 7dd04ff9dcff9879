/*
 * Shared read-only type for ScoringSettings and its builder; it adds no accessors.
 */
package unnamed;

public interface ScoringSettingsOrBuilder extends
    com.google.protobuf.MessageOrBuilder {
}
