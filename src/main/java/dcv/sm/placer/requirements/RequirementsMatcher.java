package dcv.sm.placer.requirements;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import dcv.sm.javacc.requirementsparser.JavaccRequirementsParserMatcher;
import dcv.sm.model.ServerData;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Matches requirements.
 * </p>
 */
public class RequirementsMatcher {
	@RequiredArgsConstructor
	@Getter
	public static class Result {
		private final boolean match;
		private String parseError = null;

		public Result(final boolean match, final String parseError) {
			this.match = match;
			this.parseError = parseError;
		}
	}

	private final ServerMatcher mServerMatcher;

	@Inject
	public RequirementsMatcher(final ServerMatcher serverMatcher) {
		Preconditions.checkArgument(serverMatcher != null, "serverMatcher is null.");
		mServerMatcher = serverMatcher;
	}

	/**
	 * Matches the requirements based on the server and tag data. If an expression
	 * is blank, returns true.
	 *
	 * @param expression
	 * @param serverData
	 * @return whether the requirements match the server data
	 */
	public Result match(final String expression, final ServerData serverData) {
		Preconditions.checkArgument(serverData != null, "serverData is null.");

		// If expression is empty, then there is no match of requirements to do. Return true.
		if (StringUtils.isBlank(expression)) {
			return new Result(true);
		}

		final JavaccRequirementsParserMatcher.Result result = JavaccRequirementsParserMatcher.parseAndMatch(expression,
				mServerMatcher, serverData);
		return new Result(result.match, result.parseError);
	}
}
