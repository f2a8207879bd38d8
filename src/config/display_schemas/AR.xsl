<?xml version="1.0" encoding="UTF-8"?>
<!-- Employer details of an employer notice (AR2n, AR6, P35) as HTML for the notice detail.
     Elements are matched by local name, so the notice namespace does not matter. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>

	<xsl:template match="/">
		<xsl:variable name="employer" select="*/*[local-name()='EmployerDetails']"/>
		<html>
			<body>
				<table width="480" cellpadding="2" cellspacing="0">
					<tr>
						<td valign="top" width="150"><b>Employer</b></td>
						<td><xsl:value-of select="$employer/*[local-name()='Name']"/></td>
					</tr>
					<tr>
						<td valign="top"><b>Employer reference</b></td>
						<td><xsl:value-of select="$employer/*[local-name()='EmployerRef']"/></td>
					</tr>
					<tr>
						<td valign="top"><b>Address</b></td>
						<td><xsl:apply-templates select="$employer/*[local-name()='Address']"/></td>
					</tr>
					<tr>
						<td valign="top"><b>Liability</b></td>
						<td><xsl:value-of select="$employer/*[local-name()='LiabilityType']"/></td>
					</tr>
					<xsl:for-each select="$employer/*[local-name()='AgentDetails']">
						<tr>
							<td valign="top"><b>Agent</b></td>
							<td>
								<xsl:value-of select="*[local-name()='Name']"/><br/>
								<xsl:apply-templates select="*[local-name()='Address']"/>
							</td>
						</tr>
					</xsl:for-each>
					<tr>
						<td valign="top"><b>Return due by</b></td>
						<td>
							<xsl:call-template name="date">
								<xsl:with-param name="iso" select="*/*[local-name()='DueDate']"/>
							</xsl:call-template>
						</td>
					</tr>
				</table>
			</body>
		</html>
	</xsl:template>

	<!-- One line for each Line, then the post code -->
	<xsl:template match="*[local-name()='Address']">
		<xsl:for-each select="*[local-name()='Line']">
			<xsl:value-of select="."/><br/>
		</xsl:for-each>
		<xsl:value-of select="*[local-name()='PostCode']"/>
	</xsl:template>

	<!-- yyyy-MM-dd to dd/MM/yyyy, the date format of the rest of the program -->
	<xsl:template name="date">
		<xsl:param name="iso"/>
		<xsl:if test="string-length($iso) = 10">
			<xsl:value-of select="concat(substring($iso, 9, 2), '/', substring($iso, 6, 2), '/', substring($iso, 1, 4))"/>
		</xsl:if>
	</xsl:template>
</xsl:stylesheet>
