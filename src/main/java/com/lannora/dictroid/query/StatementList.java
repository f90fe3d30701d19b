/*
 * Collects statements while keeping the list's priority at the lowest priority among those added,
 * starting from PRIMARY.
 */
package com.lannora.dictroid.query;

import android.database.sqlite.SQLiteDatabase;

import com.lannora.dictroid.util.AppUtils;

import java.util.LinkedList;

/**
 * A list of {@link Statement} instances; the list and its statements
 * share the lowest priority among them.
 */
public class StatementList {

	public StatementList() {
		this(new LinkedList<Statement>());
	}
	
	private StatementList(LinkedList<Statement> stmts) {
		super();
		if (stmts == null) throw new NullPointerException("stmts is null");
		this.statements = stmts;
	}
	public void addSql(String rawSql, Priority priority, SQLiteDatabase database) {
	    addStatement(new SqlStatement(rawSql, priority, database));
	}

	public boolean addStatement(Statement stmt) {
		if (stmt == null) return false;
		if (stmt.uri != null) {
			hasUri = true;
		}
		// Only the incoming statement is changed: with the list at SECONDARY, an added PRIMARY
		// statement is demoted to SECONDARY, while an added TERTIARY one lowers the list to
		// TERTIARY and leaves the statements already in it untouched.
		if (stmt.priority.isHigherThan(priority)) {
            stmt.priority = priority;
        } else if (priority.isHigherThan(stmt.priority)) {
			priority = stmt.priority;
		}
		statements.add(stmt);
		return true;
	}

    public void addAll(StatementList stmts) {
        for(Statement stmt : stmts.statements) {
            addStatement(stmt);
        }
    }


    private static StatementList newEmpty() {
		LinkedList<Statement> stmts = AppUtils.newEmptyList();
		return new StatementList(stmts);
	}
	

	final public LinkedList<Statement> statements;
	public boolean hasUri;
	public Priority priority = Priority.PRIMARY;
	public final static StatementList EMPTY = newEmpty();
}
