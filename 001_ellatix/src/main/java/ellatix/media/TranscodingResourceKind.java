/*
 * Resource kinds in which format encoding and decoding demands are expressed.
 */
package ellatix.media;

public enum TranscodingResourceKind {
    CPU_CORES,
    GPU_GFLOPS
}
