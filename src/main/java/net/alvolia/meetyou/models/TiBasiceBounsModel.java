/*
 * Empty marker interface shared by TiBonusHistory and TiBonusPickHistory.
 */
package net.alvolia.meetyou.models;

public interface TiBasiceBounsModel {
}
