/*
 * Stand-in for the Amazon CodeGuru Profiler agent, which no registry here serves.
 * It holds only the members RunBrokerCommand calls and profiles nothing: start() logs
 * the profiling group it was asked to start.
 */
package software.amazon.codeguruprofilerjavaagent;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class Profiler {

    private final String mProfilingGroupName;
    private final boolean mHeapSummary;

    private Profiler(final Builder builder) {
        mProfilingGroupName = builder.mProfilingGroupName;
        mHeapSummary = builder.mHeapSummary;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void start() {
        log.info("Profiler stand-in: profiling group {} started (heap summary {})", mProfilingGroupName, mHeapSummary);
    }

    public static final class Builder {
        private String mProfilingGroupName;
        private boolean mHeapSummary;

        public Builder profilingGroupName(final String profilingGroupName) {
            mProfilingGroupName = profilingGroupName;
            return this;
        }

        public Builder withHeapSummary(final boolean heapSummary) {
            mHeapSummary = heapSummary;
            return this;
        }

        public Profiler build() {
            return new Profiler(this);
        }
    }
}
