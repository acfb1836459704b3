/**
 * Metadata of a sound track: type, codec, length, looping and
 * buffer size/offset.
 */
class AudioInfo {

    /**
     * Priority comes straight from the constructor and is not used anywhere else in this class.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * SoundFader passes this value to AppTHQTemplate for the channel volume factor. It resumes a
     * track whose channels value is 1 only when sound is enabled.
     */
    public int getChannels() {
        return channels;
    }

    public int getLength() {
        return length;
    }

    public boolean isLooping() {
        return looping;
    }

		final int priority;

		final int codec;

		final int channels;

		final int length;

		final boolean looping;

		final int bufferSize;

		final int bufferOffset;

    public int getBufferOffset() {
        return bufferOffset;
    }

    public int getBufferSize() {
        return bufferSize;
    }

		/**
		 * Codecs 1 to 4 each map to a MIME type. Any other value, including 0, returns null, so
		 * callers must handle a null result.
		 */
		public String getMimeType() {
			switch (codec) {
                case 1:
					return "audio/midi";
                case 2:
					return "audio/x-wav";
                case 3:
					return "audio/mpeg";
                case 4:
					return "audio/ogg";
				default:
					return null;
			}
		}

		/**
		 * Channels comes before codec in the parameter list, the reverse of the field order, so
		 * arguments passed in field order would swap the two.
		 */
		AudioInfo(int priority, int channels, int codec, int length, boolean looping, boolean flag, int bufferSize, int bufferOffset) {
			this.priority = priority;
			this.channels = channels;
			this.codec = codec;
			this.looping = looping;
			this.length = length;
			this.bufferSize = bufferSize;
			this.bufferOffset = bufferOffset;
		}
}
