package com.lannora.dictroid.results;

import com.lannora.dictroid.audio.Language;
import com.lannora.dictroid.audio.MatchMode;
import com.lannora.dictroid.audio.Query;
import com.lannora.dictroid.entry.ChainedEntry;
import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.framework.AppSessionService;
import com.lannora.dictroid.manager.DictContainer;
import com.lannora.dictroid.query.TextQuery;
import com.lannora.dictroid.queryplan.PlanQuery;
import com.lannora.dictroid.subject.AbstractSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the search stages in order over each dictionary and subject of the plan, merging entries
 * without duplicates.
 */
public class SearchResultSource extends AbstractResultSource {

	// STATIC DATA

	private static final ItemFilter defaultStage = new DefaultStage();
	/**
	 * The order matters. Exact and prefix matching run before the default stage, and suffix, infix
	 * and spread only after it. The default stage can set stopped, which ends the run.
	 */
	private static final ItemFilter[] stages = new ItemFilter[] {
			new SpreadItemFilter(MatchMode.NONE, true),
			new SpreadItemFilter(MatchMode.PREFIX, true),
			defaultStage,
			new SpreadItemFilter(MatchMode.SUFFIX, false),
			new SpreadItemFilter(MatchMode.INFIX, false),
			new SpreadItemFilter(MatchMode.SPREAD, false) };

	// INSTANCE DATA

	private final EntryAppendable appender;
	/** the query that led to this stream */
	private final PlanQuery queryPlan;
	private DictContainer dict;
	private boolean optionalStageRanWithNoResults = false;
	/**
	 * Set when the default stage produced results. runStages then returns without running the
	 * later stages.
	 */
	private boolean stopped = false;

	private final List results = Collections.synchronizedList(new ArrayList());

	/** all entry keys that have been added to results */
	private final Set seenEntries = Collections.synchronizedSet(new HashSet());

	/** all chained entry IDs that have been added to results */
	private final Set seenSubjects = Collections.synchronizedSet(new HashSet());

	/**
	 * creates a result stream
	 * 
	 * @param queryPlan
	 *            the db query to request results from. must not be null.
	 */
	public SearchResultSource(final PlanQuery queryPlan, final AppSessionService appSession) {
		super(appSession);
		if (queryPlan == null)
			throw new NullPointerException("queryPlan null");
		this.queryPlan = queryPlan;
		this.appender = createAppender();
	}

	public static SearchResultSource find(ResultSource source) {
		ResultSource current = source;
		// Unwraps nested wrappers until a SearchResultSource is found. Any other source gives
		// null.
		while (!(current instanceof SearchResultSource)) {
			if (current instanceof ResultSourceWrapper) {
				current = ((ResultSourceWrapper) current).getSource();
			} else {
				return null;
			}
		}
		return (SearchResultSource) current;
	}

	public Language getLanguage() {
		// Returns null while the plan is still ready, meaning no result has arrived yet.
		return queryPlan.isReady() ? null : queryPlan.getDictLanguage();
	}

	public String getQueryText() {
		return ((TextQuery) queryPlan.getQuery()).queryStr;
	}

	/**
	 * Gets the {@link AbstractSubject} that these Entries are from, or
	 * <code>null</code> if the source is not yet at a state to be able to state
	 * that conclusively
	 */
	@Override
	public AbstractSubject getSubject() {
		return queryPlan.isReady() ? null : queryPlan.getSubject();
	}

	@Override
	public DictContainer getDict() {
		return this.dict;
	}

	@Override
	protected boolean runStages() {
		for (ItemFilter stage : stages) {
			if (!runFilter(stage))
				return false;
			if (stopped)
				return true;
		}
		return true;
	}

	/**
	 * @return whether a stage that is not always enabled was run while there
	 *         were no results yet
	 */
	public boolean ranOptionalStageWithNoResults() {
		return optionalStageRanWithNoResults;
	}

	private EntryAppendable createAppender() {
		return new EntryFilter(this);
	}

	boolean appendIfNew(final Entry entry) {

		// The first accepted entry fixes dict and ends cycling.
		if (getCount() == 0)
			initDict(entry);

		if (entry instanceof ChainedEntry) {
			ChainedEntry chainedEntry = (ChainedEntry) entry;
			// A chained entry whose id was already seen is always dropped.
			if (!seenSubjects.add(chainedEntry.getId()))
				return false;
		}

		// This is true if at least one of the entry's keys is new.
		final boolean added = seenEntries.addAll(entry.getKeys());
		// An entry with no new keys is kept only if it is a ChainedEntry from the current dict.
		if (!(entry instanceof ChainedEntry && dict == ((ChainedEntry) entry).getDictionary()) && !added)
			return false;

		results.add(entry);
		return true;
	}

	private void initDict(final Entry entry) {
		// Clears ready so the cycling loops in runFilter stop after the current step.
		queryPlan.setNotReady();
		// The first of the subject's sorted bindings becomes the source's dict.
		this.dict = (DictContainer) entry.getSubject().getSortedBindings().first();
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Entry getEntry(int position) {
		return (Entry) results.get(position);
	}

	@Override
	public String toString() {
		return "tqeStream: " + queryPlan.getQuery();
	}

	private boolean runFilter(final ItemFilter filter) {
		boolean result = true;
		// A filter that accepts the source is skipped. The stage runs only when accepts returns
		// false.
		if (!filter.accepts(this)) {
			if (getCount() == 0 && !filter.isEnabled())
				optionalStageRanWithNoResults = true;
			// Steps through each dictionary language, stopping when it wraps back to the starting
			// one or when results arrive.
			if (queryPlan.isReady() && queryPlan.isDictCyclable()) {// we have a
																	// cycling
																	// cursor
				final Language startLang = queryPlan.getDictLanguage();// remember the
																// starting
																// language
				Query cursor;
				do {// process each language's query
					cursor = queryPlan.getCursorSource();
					if (!runFilter(cursor, filter))
						return false;
					if (stopped) // the last processing step told us to stop
						return true;
					if (!queryPlan.isReady())// results have started arriving
						break;
				} while (queryPlan.cycleDict() != startLang);
			} else {
				if (!runFilter(queryPlan.getCursorSource(), filter))
					result = false;
			}
		}
		return result;
	}

	private boolean runFilter(final Query cursor, final ItemFilter filter) {
		boolean result = true;
		if (!filter.acceptsEntry(this, cursor)) {
			// A pause or abort here ends the stage with false.
			if (!notifyIfActive(false))
				result = false;
			else {
				// Cycles the subjects of the current entry in the same way as the language loop
				// above.
				if (queryPlan.isReady() && queryPlan.isCyclable()) {
					final com.lannora.dictroid.util.Language startRef = queryPlan.getSubject().getSubjectCode();
					// process each subject until finished or results arrive
					do {
						if (!runFilter(queryPlan.getSubject(), cursor, filter))
							return false;
						if (stopped) // the last processing step told us to stop
							return true;
						if (!queryPlan.isReady())// results have started arriving
							break;
					} while (queryPlan.cycle().getSubjectCode() != startRef);
				} else {
					if (!runFilter(queryPlan.getSubject(), cursor, filter))
						result = false;
				}
			}
		}
		return result;
	}

	private boolean runFilter(final AbstractSubject subject, final Query cursor, final ItemFilter filter) {
		boolean result = true;
		if (!filter.acceptsEntryIn(this, cursor, subject)) {
			if (!notifyIfActive(false))
				result = false;
			else {// filter passed
				// The default stage runs only when no results exist yet. If it produces any, all
				// later stages are skipped.
				if (filter == defaultStage) {
					if (getCount() == 0) {
						if (!subject.applyCommand(cursor, appender))
							result = false;
						else if (getCount() != 0)
							stopped = true;
					}
				} else {// preconditions met, process this stage
					// Every stage other than the default is a SpreadItemFilter.
					final SpreadItemFilter sqs = (SpreadItemFilter) filter;
					if (!subject.processAll(cursor, sqs.mode, sqs.enabled, appender)) {
						result = false;
					}
				}
			}
		}
		return result;
	}

}
