/*
 * Describes an UltraGrid producer whose stream formats come from the video-compress property
 * filled by the capability probe. The constructor parses that space-separated list into a map of
 * Format objects keyed by name, which getStreamFormatMap and getFormats expose read-only.
 */
package ellatix.ultragrid;

import ellatix.core.mediaApplications.ProducerApplication;
import ellatix.media.Format;
import ellatix.media.TranscodingResourceKind;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UltraGridProducerApplication extends UltraGridApplication implements ProducerApplication {

	/**
	 * Keyed by format name; a later token with the same name replaces the earlier one.
	 */
	private final Map<String, Format> availableStreamFormats = new HashMap<>();
	private final String contentDescriptor;

	public UltraGridProducerApplication(UUID uuid, UUID parentNodeUuid, String name, String contentDescriptor, Map<String, String> properties) {
		super(uuid, parentNodeUuid, name, properties);
		this.contentDescriptor = contentDescriptor;
		parseFormats(properties.get("video-compress"));
	}

	@Override
	public String getProvidedContentDescriptor() {
		return contentDescriptor;
	}


	/**
	 * Returns the map of available formats.
	 */
	public Map<String, Format> getStreamFormatMap() {
		//Return unmodifiable view of formats map
		return Collections.unmodifiableMap(availableStreamFormats);
	}

	@Override
	public Collection<Format> getFormats() {
		// A view over the live map, not a copy.
		return getStreamFormatMap().values();
	}




	////////////////////////////////////////////////////////////////////////////
	//Private impls                                                          ///
	////////////////////////////////////////////////////////////////////////////
	
	private void parseFormats(String text) {
		// Tokenize
		String[] formatStrings = text.split(" ");

		// Each token needs at least nine ';'-separated fields. An empty property splits into one
		// empty token and yields no formats. A non-numeric field throws NumberFormatException out
		// of the constructor.
		for (String formatString : formatStrings) {
			// Each format is a ';'-separated list of values
			String[] values = formatString.split(";");

			// Filter elements with missing arguments
			if (values.length < 9) {
				// Missing values, ignore
				continue;
			}

			// Parse format resources
			EnumMap<TranscodingResourceKind, Double> encodingMap = new EnumMap<>(TranscodingResourceKind.class);
			EnumMap<TranscodingResourceKind, Double> decodingMap = new EnumMap<>(TranscodingResourceKind.class);
			// Fields 4 and 5 fill the encoding CPU and GPU costs, and fields 7 and 8 the decoding
			// ones; fields 1, 2, 3 and 6 go to the Format constructor below.
			encodingMap.put(TranscodingResourceKind.CPU_CORES, Double.parseDouble(values[4]));
			encodingMap.put(TranscodingResourceKind.GPU_GFLOPS, Double.parseDouble(values[5]));
			decodingMap.put(TranscodingResourceKind.CPU_CORES, Double.parseDouble(values[7]));
			decodingMap.put(TranscodingResourceKind.GPU_GFLOPS, Double.parseDouble(values[8]));

			Format format = new Format(
					// format name
					values[0],
					Long.parseLong(values[2]),
					1.0,
					Integer.parseInt(values[1]),
					Integer.parseInt(values[3]),
					Integer.parseInt(values[6]),
					// encoding work
					encodingMap,
					// decoding work
					decodingMap
			);

			availableStreamFormats.put(values[0], format);
		}
	}

	@Override
	public String toString() {
		return getName();
	}

}
