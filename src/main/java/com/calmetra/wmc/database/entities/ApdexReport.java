package com.calmetra.wmc.database.entities;

public class ApdexReport {
}
